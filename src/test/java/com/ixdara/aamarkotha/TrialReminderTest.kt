/*
 * Tests TrialReminder against Robolectric's AlarmManager and NotificationManager. It checks which
 * alarms schedule arms, what cancel and a boot broadcast do, and which fired alarms post
 * notifications. Alarms are fired through the shadow AlarmManager and delivered by idling the main
 * looper, so each notification comes through the receiver rather than a direct call. Times are
 * whole seconds in the tests and milliseconds in the alarm manager.
 */
package com.ixdara.aamarkotha

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TrialReminderTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val alarms = shadowOf(am)
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * The test clock is in seconds, matching the end times passed to schedule.
     */
    private val now = System.currentTimeMillis() / 1000L

    /**
     * Trigger times are converted from milliseconds to seconds and sorted, so results can be
     * compared with end-based lists.
     */
    private fun armedSeconds() = alarms.scheduledAlarms.map { it.triggerAtMs / 1000L }.sorted()

    // Fires the alarm armed for the given second through Robolectric's AlarmManager.
    private fun fire(second: Long) {
        // single fails the test unless exactly one alarm is armed for that exact second.
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.triggerAtMs == second * 1000L })
        ShadowLooper.idleMainLooper()
    }

    private fun boot() {
        // The boot broadcast reaches TrialReminderReceiver, which re-arms from the end saved by
        // schedule.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
    }

    private fun title(id: Int) = notifications.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun scheduleArmsADayBeforeAndAtTheEndInMilliseconds() {
        val end = now + 10 * 86400L
        TrialReminder.schedule(context, end)
        assertEquals(listOf((end - 86400L) * 1000L, end * 1000L), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())
    }

    @Test
    fun aPassedDayBeforeFiresInAMinuteAndAPassedEndArmsNothing() {
        TrialReminder.schedule(context, now + 3600L)
        val (soon, end) = armedSeconds()
        // An end one hour ahead puts the day-before time in the past, so that reminder is armed
        // about 60 seconds out instead. The range allows for time spent running the test.
        assertTrue(soon - now in 59L..62L)
        assertEquals(now + 3600L, end)
        // Clearing here keeps the first pair of alarms from showing up in the next check.
        TrialReminder.cancel(context)

        // An end equal to now arms neither alarm.
        TrialReminder.schedule(context, now)
        assertEquals(emptyList<Long>(), armedSeconds())
    }

    @Test
    fun cancelDropsBothAlarmsAndTheStoredEnd() {
        TrialReminder.schedule(context, now + 10 * 86400L)
        TrialReminder.cancel(context)
        assertEquals(emptyList<Long>(), armedSeconds())
        // A boot after cancel arms nothing, which shows that cancel also removed the stored end.
        boot()
        assertEquals(emptyList<Long>(), armedSeconds())
    }

    @Test
    fun firedAlarmsPostNotificationsThroughTheManifestReceiver() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val end = now + 3 * 86400L
        TrialReminder.schedule(context, end)
        fire(end - 86400L)
        // The day-before reminder posts under id 701 and the end reminder under id 702.
        assertEquals("আপনার ফ্রি ট্রায়াল কাল শেষ হচ্ছে", title(701))
        fire(end)
        assertEquals("আপনার ফ্রি ট্রায়াল শেষ হয়েছে", title(702))
        // Tapping opens the buy page.
        assertEquals("https://store.example/app/#plans",
            shadowOf(notifications.getNotification(702).contentIntent).savedIntent.dataString)
    }

    @Test
    fun nothingIsPostedOutsideTrialModeOrWithoutThePermission() {
        val end = now + 3 * 86400L
        TrialReminder.schedule(context, end)
        // This first alarm fires before the permission is granted, so it posts nothing.
        fire(end - 86400L)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit().putString("flutter.ak_mode", "paid").commit()
        fire(end)
        assertEquals(0, notifications.size())
    }

    @Test
    fun aKindShownForThisEndIsNotArmedAgain() {
        val end = now + 3 * 86400L
        TrialReminder.schedule(context, end)
        fire(end - 86400L)
        // Scheduling the same end again skips the reminder already shown, so only the end alarm is
        // armed.
        TrialReminder.schedule(context, end)
        assertEquals(listOf(end), armedSeconds())
    }

    @Test
    fun bootReArmsFromTheStoredEnd() {
        val end = now + 3 * 86400L
        TrialReminder.schedule(context, end)
        // A restart drops every alarm but keeps the stored end.
        alarms.scheduledAlarms.forEach { am.cancel(it.operation!!) }
        assertEquals(emptyList<Long>(), armedSeconds())
        boot()
        assertEquals(listOf(end - 86400L, end), armedSeconds())
    }
}
