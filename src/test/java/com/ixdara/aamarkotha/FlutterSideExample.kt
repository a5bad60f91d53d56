/*
 * Runs the main AppState, Banglish and TrialReminder calls once under Robolectric and prints each
 * result, so their output can be read together. It writes the preference values first, grants the
 * notification permission, and then calls AppState's getters and helpers. Next it schedules the
 * trial reminders, fires one alarm through the shadow AlarmManager, and prints the title and text
 * of every posted notification.
 */
package com.ixdara.aamarkotha

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Stands in for the app's Flutter side, which is not in this project: it stores what that side
 * writes, grants the notification permission as the user would, and makes the calls that side
 * makes. Run it with `mvn -q test -Dtest=FlutterSideExample`.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterSideExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The end is 5 hours 20 minutes (19200 seconds) ahead, which is under a day. That makes
        // trialNotice return text, and the day-before reminder time is already past.
        val end = System.currentTimeMillis() / 1000L + 5 * 3600L + 20 * 60L
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.ak_language", "bn")
            .putString("flutter.ak_my_words", "আমার\n\n  কথা  \n\nAamar")
            .putString("flutter.ak_corrections", "teh\tthe\nবাংলাই\tবাংলায়\nrecieve\treceive")
            .putString("flutter.ak_mode", "trial")
            .putLong("flutter.ak_end_time", end)
            .commit()
        // Without this grant, a fired reminder posts no notification.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        val state = AppState(context)
        state.speakLanguage = "en-US"
        println("language: ${state.language}, speakLanguage: ${state.speakLanguage}")
        println("getMyWords: ${state.getMyWords()}")
        println("applyCorrections: ${state.applyCorrections("Teh app will recieve বাংলাই text")}")
        val line = "আমি বাংলায় কথা বলি।"
        println("Banglish.convert($line): ${Banglish.convert(line)}")
        println("isMostlyBangla: ${Banglish.isMostlyBangla(line)}")
        println("trialNotice: ${state.trialNotice()}")
        println("blockReason: ${state.blockReason()}")
        println("getDownloadUrl: ${state.getDownloadUrl()}, getBuyUrl: ${state.getBuyUrl()}")

        // Because the day-before time has passed, that reminder is armed about a minute out, next
        // to the alarm at the end.
        TrialReminder.schedule(context, end)
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val due = alarms.peekNextScheduledAlarm()!!
        println("alarms armed: ${alarms.scheduledAlarms.size}; firing the one due at ${due.triggerAtMs} ms")
        // Firing sends the alarm's broadcast, and idling the main looper on the next line delivers
        // it to the receiver, which posts the notification.
        alarms.fireAlarm(due)
        ShadowLooper.idleMainLooper()
        val nm = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        for (note in nm.allNotifications) {
            println("notification: ${note.extras.getString(Notification.EXTRA_TITLE)} / ${note.extras.getString(Notification.EXTRA_TEXT)}")
        }
    }
}
