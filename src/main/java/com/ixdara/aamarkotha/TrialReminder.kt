package com.ixdara.aamarkotha

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Two AlarmManager alarms fire local (on-device) notifications: one a day before
 * the free trial ends, one the moment it ends. Tapping a notification opens the
 * purchase page.
 */
object TrialReminder {
    private const val PREFS = "ak_trial_reminder"
    private const val CHANNEL = "trial"
    private const val BUY_URL = "https://store.example/app/#plans"

    /** Arm (or re-arm) the reminder alarms for trial expiry at unix second [end]. */
    fun schedule(context: Context, end: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putLong("end", end).apply()
        // Times are unix seconds and are multiplied by 1000 for AlarmManager. For end = 1,000,000,
        // the day-before alarm is at 913,600 s, which is 913,600,000 ms.
        val now = System.currentTimeMillis() / 1000
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // (type, trigger-second): a day before expiry, and at expiry.
        listOf("soon" to end - 86400L, "ended" to end).forEach { (type, trigger) ->
            if (prefs.getLong("shown_$type", -1L) == end) return@forEach // already delivered for this trial
            val pi = alarmPending(context, type)
            // An "ended" alarm whose time has already passed is never armed.
            if (trigger <= now) {
                // A day-before reminder whose time has passed still fires about a
                // minute from now, as long as the trial has not ended yet.
                if (type == "soon" && end > now) {
                    // setAndAllowWhileIdle is inexact, so under Doze this can fire later than a
                    // minute from now.
                    am.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        (now + 60L) * 1000L,
                        pi,
                    )
                }
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger * 1000L, pi)
            }
        }
    }

    /** Drop all pending alarms + the stored trial end. */
    fun cancel(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove("end").apply()
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling only matches if the PendingIntent is rebuilt with the same request code and
        // intent as when it was armed.
        listOf("soon", "ended").forEach { am.cancel(alarmPending(context, it)) }
    }

    /** Re-arm from the persisted trial end. */
    fun reschedule(context: Context) {
        val end = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("end", -1L)
        // -1 means no end is stored, for example after cancel().
        if (end > 0) schedule(context, end)
    }

    private fun alarmPending(context: Context, type: String): PendingIntent {
        val intent = Intent(context, TrialReminderReceiver::class.java).putExtra("kind", type)
        // Separate request codes keep the two alarms apart. The extra is not part of PendingIntent
        // matching, so one shared code would make both types a single PendingIntent, with the
        // later extra overwriting the earlier.
        val code = if (type == "soon") 701 else 702
        return PendingIntent.getBroadcast(
            context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Fire the notification — only if still on Trial. */
    fun show(context: Context, kind: String) {
        val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val mode = try {
            flutterPrefs.getString("flutter.ak_mode", "trial")
        } catch (_: Exception) {
            "trial"
        }
        // The mode falls back to "trial" when the key is missing or is not a string. Any other
        // mode suppresses both notifications.
        if (mode != "trial") return

        // Mark as delivered for THIS trial end so a later exact re-arm doesn't duplicate.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val end = prefs.getLong("end", -1L)
        // This marks delivery before the permission check, so a notification dropped for lack of
        // permission still counts as shown for this trial end. A new end value clears the effect.
        if (end > 0) prefs.edit().putLong("shown_$kind", end).apply()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return // not granted → drop silently

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Free trial", NotificationManager.IMPORTANCE_DEFAULT))
        }

        val title: String
        val body: String
        if (kind == "soon") {
            title = "আপনার ফ্রি ট্রায়াল কাল শেষ হচ্ছে"
            body = "Your Aamar Kotha free trial ends tomorrow. Buy a lifetime licence – pay once with bKash or Nagad."
        } else {
            title = "আপনার ফ্রি ট্রায়াল শেষ হয়েছে"
            body = "Your Aamar Kotha free trial has ended. Buy a lifetime licence to keep typing with your voice."
        }

        val open = PendingIntent.getActivity(
            context, 703, Intent(Intent.ACTION_VIEW, Uri.parse(BUY_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            // Distinct IDs so the 24h-before and at-the-end prompts both show.
            val id = if (kind == "soon") 701 else 702
            NotificationManagerCompat.from(context).notify(id, note)
        } catch (_: SecurityException) {
            // permission raced off between check and notify — drop silently
        }
    }
}
