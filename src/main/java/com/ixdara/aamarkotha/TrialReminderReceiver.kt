package com.ixdara.aamarkotha

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the trial reminder alarms, and the boot broadcast that re-arms them. */
class TrialReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            TrialReminder.reschedule(context)
        } else {
            intent.getStringExtra("kind")?.let { TrialReminder.show(context, it) }
        }
    }
}
