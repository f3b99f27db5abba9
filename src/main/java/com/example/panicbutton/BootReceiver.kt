package com.example.panicbutton

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.panicbutton.security.BootAlarmWorker
import com.example.panicbutton.security.SimCheckWorker

/** Boot and unlock bring the alarm back; boot and SIM state changes start the anti-theft check. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                BootAlarmWorker.enqueue(context, "boot_completed")
                SimCheckWorker.enqueue(context, "boot_completed")
            }
            Intent.ACTION_USER_UNLOCKED -> BootAlarmWorker.enqueue(context, "user_unlocked")
            "android.intent.action.SIM_STATE_CHANGED" -> SimCheckWorker.enqueue(context, "sim_state_changed")
        }
    }
}
