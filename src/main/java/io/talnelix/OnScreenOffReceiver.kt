/*
 * Handles the system broadcasts that TalnelixApplication registers. Screen-off wakes the device
 * again when the stored device policy is "locked". Battery broadcasts hand their intent to
 * TelemetryUtils. Connectivity changes trigger a network status update. A null intent or null
 * action is ignored.
 */
package io.talnelix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import io.talnelix.persist.Preferences
import io.talnelix.util.TelemetryUtils

class OnScreenOffReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }

        when (intent.action ?: return) {
            Intent.ACTION_SCREEN_OFF -> {
                if (Preferences.device?.policy == "locked") {
                    wakeUpDevice(context?.applicationContext as TalnelixApplication)
                }
            }
            Intent.ACTION_BATTERY_OKAY,
            Intent.ACTION_BATTERY_LOW,
            Intent.ACTION_BATTERY_CHANGED -> {
                TelemetryUtils.updateBatteryStatus(intent)
            }
            ConnectivityManager.CONNECTIVITY_ACTION -> {
                TelemetryUtils.updateNetworkStatus()
            }
        }
    }

    private fun wakeUpDevice(application: TalnelixApplication) {
        val wakeLock = application.wakeLock
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        // The application's lock uses ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen back
        // on; the 5000 ms timeout bounds the hold, and the lock is released right after.
        wakeLock.acquire(5000)
        wakeLock.release()
    }
}
