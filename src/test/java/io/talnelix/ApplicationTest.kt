/*
 * Checks two process-wide pieces. The application registers its OnScreenOffReceiver for
 * screen-off, battery and connectivity broadcasts. Preferences stores organization, device and
 * alert as JSON and notifies a listener with each key's name on every write, clearing included.
 */
package io.talnelix

import android.content.Intent
import android.net.ConnectivityManager
import io.talnelix.models.Alert
import io.talnelix.models.Device
import io.talnelix.models.Organization
import io.talnelix.models.Theme
import io.talnelix.persist.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    @Test
    fun startRegistersTheKioskReceiverForItsBroadcasts() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, TalnelixApplication.getContext())
        // single fails unless exactly one registered receiver is an OnScreenOffReceiver.
        val filter = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is OnScreenOffReceiver }.intentFilter
        listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_BATTERY_OKAY, Intent.ACTION_BATTERY_LOW,
                Intent.ACTION_BATTERY_CHANGED, ConnectivityManager.CONNECTIVITY_ACTION)
            .forEach { assertTrue(it, filter.hasAction(it)) }
    }

    @Test
    fun preferencesKeepOrganizationDeviceAndAlertAsJson() {
        val changed = mutableListOf<String>()
        Preferences.registerListener { _, key -> changed.add(key) }
        val device = Device(name = "Library desk", campus = "main", status = "online").withId<Device>("desk")
        val issued = Date(1_700_000_000_000)

        Preferences.organization = Organization(displayName = "Northfield College", theme = Theme(clockColor = "#000000"))
        Preferences.device = device
        Preferences.alert = Alert("Storm", "Stay inside", issued)

        val stored = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // The device is read as the raw stored string to show it is kept as JSON text with its
        // name field.
        assertTrue(stored.getString(Preferences.Keys.deviceKey, null)!!.contains("\"name\":\"Library desk\""))
        assertEquals("#000000", Preferences.organization!!.theme!!.clockColor)
        assertEquals(device, Preferences.device)
        assertEquals("desk", Preferences.device!!.id)
        // Compared in whole seconds, so the stored time only has to be exact to the second.
        assertEquals(issued.time / 1000, Preferences.alert!!.issuedAt!!.time / 1000)
        // The listener gets one key per assignment, in assignment order.
        assertEquals(listOf("ORGANIZATION", "DEVICE", "ALERT"), changed)

        Preferences.device = null
        assertNull(Preferences.device)
        // Setting null removes the key from the stored map rather than storing a null value, and
        // it still notifies.
        assertTrue(Preferences.Keys.deviceKey !in stored.all)
        assertEquals("DEVICE", changed.last())
    }
}
