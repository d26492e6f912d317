/*
 * Drives the device's action field remotely and checks each effect. Lock and unlock set the policy
 * and lock task mode. Test and stoptest switch between a test alert and the clock with matching
 * status. Telemetry rewrites the network and battery data.
 */
package io.talnelix

import android.content.Intent
import android.os.BatteryManager
import android.widget.TextView
import com.google.firebase.firestore.FieldValue
import io.talnelix.ui.alert.AlertFragment
import io.talnelix.ui.clock.ClockFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteActionsTest {

    @Test
    fun deviceActionsLockTestAndReportThenAreCleared() {
        val uid = seedOrg("actions@northfield.test")
        val desk = device(uid, "desk")
        val main = startMain(uid, "actions@northfield.test").get()
        // Every action must be reset to an empty string once handled, and this is checked after
        // each one.
        fun act(action: String) {
            desk.update("action", action)
            idle()
            assertEquals("", fields(desk)!!["action"])
        }

        act("lock")
        assertEquals("locked", fields(desk)!!["policy"])
        assertTrue(shadowOf(main).isLockTask)
        act("unlock")
        assertEquals("unlocked", fields(desk)!!["policy"])
        assertFalse(shadowOf(main).isLockTask)

        act("test")
        assertEquals("alert_test", fields(desk)!!["status"])
        assertEquals("Test Alert", main.screen().view!!.findViewById<TextView>(R.id.alert_title).text.toString())
        act("stoptest")
        assertEquals("online", fields(desk)!!["status"])
        assertTrue(main.screen() is ClockFragment)

        waitUntil("the telemetry of the start") { (fields(desk)!!["telemetry"] as Map<*, *>?)?.get("network") != null }
        // The start's telemetry is deleted so the next waits see only what the telemetry action
        // writes.
        desk.update("telemetry", FieldValue.delete())
        // Sticky, so the battery read picks up level 7; with no scale extra the default 100 gives
        // 7 * 100 / 100 = 7.
        main.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 7))
        idle()
        act("telemetry")
        waitUntil("the telemetry") { (fields(desk)!!["telemetry"] as Map<*, *>?)?.get("network") != null }
        waitUntil("the battery") { ((fields(desk)!!["telemetry"] as Map<*, *>)["battery"] as Map<*, *>?)?.get("level") == 7.0 }
        assertFalse(main.screen() is AlertFragment)
    }
}
