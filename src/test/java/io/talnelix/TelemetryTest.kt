/*
 * Checks that telemetry is written only while a device is stored and the main screen is running.
 * Broadcasts before the main screen starts leave none. After start, battery and connectivity
 * broadcasts fill the battery and network maps, and marking the device offline removes the
 * telemetry. A second test checks that screen-off takes a wake lock only under the locked policy
 * and releases it again.
 */
package io.talnelix

import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import com.google.firebase.firestore.FieldValue
import io.talnelix.models.Device
import io.talnelix.persist.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A scale of 200 halves the level: 84 gives 84 * 100 / 200 = 42 and 100 gives 50.
     */
    private fun battery(level: Int, status: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 200)
        .putExtra(BatteryManager.EXTRA_STATUS, status)

    @Test
    fun telemetryFollowsBroadcastsWhileSignedInWithADeviceAndIsClearedOffline() {
        val uid = seedOrg("telemetry@northfield.test")
        val desk = device(uid, "desk")
        fun telemetry() = fields(desk)!!["telemetry"] as Map<*, *>?
        Preferences.device = desk.get().result!!.toObject(Device::class.java)!!.withId<Device>("desk")
        app.sendStickyBroadcast(battery(84, BatteryManager.BATTERY_STATUS_CHARGING))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        // Before the main screen starts, the broadcasts write nothing.
        assertNull(telemetry())

        val main = startMain(uid, "telemetry@northfield.test")
        waitUntil("the telemetry of the start") { telemetry()?.get("battery") != null }
        // The start's values come from the sticky battery broadcast sent before it, not from a new
        // one.
        assertEquals(mapOf("level" to 42.0, "charging" to true), telemetry()!!["battery"])
        desk.update("telemetry", FieldValue.delete())
        app.sendBroadcast(battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING))
        idle()
        assertEquals(mapOf("level" to 50.0, "charging" to false), telemetry()!!["battery"])
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        val network = telemetry()!!["network"] as Map<*, *>
        assertEquals(setOf("type", "speed", "ipAddresses", "macAddresses", "quality"), network.keys)
        // Robolectric gives the app no active network.
        assertEquals("none", network["type"])

        desk.update("status", "offline")
        idle()
        // Going offline clears the whole telemetry field.
        assertNull(telemetry())
        main.pause()
    }

    @Test
    fun screenOffWakesTheScreenOnlyWhenLocked() {
        Preferences.device = Device(policy = "unlocked")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertNull(ShadowPowerManager.getLatestWakeLock())

        Preferences.device = Device(policy = "locked")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        // Held once and already released: the screen is woken, not kept on.
        assertEquals(1, shadowOf(wakeLock).timesHeld)
        assertFalse(wakeLock.isHeld)
    }
}
