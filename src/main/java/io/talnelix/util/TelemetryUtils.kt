package io.talnelix.util

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.facebook.network.connectionclass.ConnectionClassManager
import com.google.firebase.firestore.FieldValue
import io.talnelix.TalnelixApplication
import io.talnelix.persist.Preferences
import io.talnelix.ui.main.MainPresenter

/**
 * Keeps the stored device's "telemetry" field: network and battery
 *
 */

object TelemetryUtils {

    /**
     * Network and battery, the battery from its sticky broadcast
     */
    fun updateTelemetry() {
        updateNetworkStatus()
        TalnelixApplication.getContext()
                ?.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.let { updateBatteryStatus(it) }
    }

    /**
     * Level in percent and whether it charges, from a battery broadcast
     */
    fun updateBatteryStatus(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        update("telemetry.battery", mapOf(
                "level" to level * 100 / scale,
                "charging" to (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)))
    }

    fun updateNetworkStatus() {
        val context = TalnelixApplication.getContext() ?: return
        update("telemetry.network", mapOf(
                "type" to NetworkUtils.getConnectivityType(context),
                "speed" to NetworkUtils.getSpeed(context),
                "ipAddresses" to NetworkUtils.getAllIPAddresses(),
                "macAddresses" to NetworkUtils.getAllMACAddresses(),
                "quality" to ConnectionClassManager.getInstance().currentBandwidthQuality.name))
    }

    fun clearTelemetry() {
        update("telemetry", FieldValue.delete())
    }

    /**
     * Written only while signed in with a stored device, which the device document's path needs.
     */
    private fun update(field: String, value: Any) {
        if (MainPresenter.auth.currentUser != null && Preferences.device != null) {
            MainPresenter.getDevice().update(field, value)
        }
    }

}
