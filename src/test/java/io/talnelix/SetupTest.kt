/*
 * Walks the setup activity from a signed-out start. It covers the sign-in form's empty-field,
 * wrong-password and good-password paths, and the device list's campus, building and device
 * spinners that offer only offline devices. It also covers the message when no device is offline,
 * selecting a device, an empty campus, and Back signing out. Each test gets its own e-mail and
 * seeded organisation in @Before and works through the fragment currently in setup_container.
 */
package io.talnelix

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.google.firebase.auth.FirebaseAuth
import io.talnelix.models.Building
import io.talnelix.models.Campus
import io.talnelix.models.Device
import io.talnelix.persist.Preferences
import io.talnelix.ui.auth.AuthFragment
import io.talnelix.ui.devices.DeviceListFragment
import io.talnelix.ui.main.MainActivity
import io.talnelix.ui.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SetupTest {

    private lateinit var uid: String
    private lateinit var email: String
    private lateinit var controller: ActivityController<out Activity>
    private lateinit var activity: SetupActivity

    @Before
    fun signedOut() {
        FirebaseAuth.getInstance().signOut()
        // nanoTime keeps each test's e-mail, and so its seeded account, apart from the others in
        // the same process.
        email = "kiosk${System.nanoTime()}@northfield.test"
        uid = seedOrg(email)
    }

    private fun start() {
        controller = launch()
        activity = controller.get() as SetupActivity
    }

    /**
     * Returns whatever fragment the activity holds now, which changes as sign-in and selection
     * move the flow on.
     */
    private fun current() = activity.supportFragmentManager.findFragmentById(R.id.setup_container)!!

    private fun signIn(email: String, password: String) {
        val form = current().view!!
        form.findViewById<EditText>(R.id.email).setText(email)
        form.findViewById<EditText>(R.id.password).setText(password)
        // The click goes through AuthFragment.signIn, so empty fields are rejected before any
        // Firebase call.
        form.findViewById<Button>(R.id.sign_in_button).performClick()
        idle()
    }

    /**
     * Reads every item of a spinner's adapter as T; the cast is unchecked, so a wrong T fails only
     * when an item is used.
     */
    private fun <T> choices(spinner: Int): List<T> {
        val adapter = current().view!!.findViewById<Spinner>(spinner).adapter
        @Suppress("UNCHECKED_CAST")
        return (0 until adapter.count).map { adapter.getItem(it) as T }
    }

    @Test
    fun signInShowsErrorsOnTheFormAndGoesOnWithAGoodPassword() {
        start()
        assertTrue(current() is AuthFragment)

        signIn(email, "")
        // An empty password is caught by the form's own check, and its message is shown as a toast
        // through the activity.
        assertEquals(activity.getString(R.string.error_empty_field), latestToast())
        signIn(email, "wrong")
        // A wrong password shows the failure's message, and the form stays.
        assertEquals("The e-mail address or the password is wrong.", latestToast())
        assertTrue(current() is AuthFragment)
        assertNull(FirebaseAuth.getInstance().currentUser)

        signIn(email, PASSWORD)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertTrue(current() is DeviceListFragment)
    }

    @Test
    fun deviceListOffersOnlyOfflineDevicesByCampusAndBuilding() {
        start()
        signIn(email, PASSWORD)
        val view = current().view!!
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.spinner_layout).visibility)

        assertEquals(listOf("Main campus"), choices<Campus>(R.id.campus).map { it.displayName })
        // Compared as a set since the order of buildings is not fixed here.
        assertEquals(setOf("Library", "Gym"), choices<Building>(R.id.building).map { it.name }.toSet())
        val building = view.findViewById<Spinner>(R.id.building)
        // Picking a building narrows the device spinner to that building's offline devices.
        building.setSelection(choices<Building>(R.id.building).indexOfFirst { it.name == "Library" })
        idle()
        assertEquals(listOf("Library lobby"), choices<Device>(R.id.device).map { it.name })
        building.setSelection(choices<Building>(R.id.building).indexOfFirst { it.name == "Gym" })
        idle()
        assertEquals(listOf("Gym door"), choices<Device>(R.id.device).map { it.name })
    }

    @Test
    fun noOfflineDeviceShowsNoMoreDevices() {
        // Both offline devices are marked online, so none is left to offer.
        listOf("lobby", "door").forEach { device(uid, it).update("status", "online") }
        start()
        signIn(email, PASSWORD)
        val view = current().view!!
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.error_no_device).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.spinner_layout).visibility)
    }

    @Test
    fun selectMarksTheDeviceOnlineStoresItAndStartsTheMainScreen() {
        start()
        signIn(email, PASSWORD)
        controller.pause().resume()
        idle()
        val view = current().view!!
        view.findViewById<Spinner>(R.id.building).setSelection(choices<Building>(R.id.building).indexOfFirst { it.name == "Gym" })
        idle()
        view.findViewById<Spinner>(R.id.device).setSelection(choices<Device>(R.id.device).indexOfFirst { it.name == "Gym door" })
        view.findViewById<Button>(R.id.select_device_button).performClick()
        idle()

        assertEquals("online", fields(device(uid, "door"))!!["status"])
        assertEquals("door", Preferences.device!!.id)
        assertEquals("online", Preferences.device!!.status)
        // Marking the device online left the list loading: no listener from before the pause redrew it.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.loading).visibility)
        // Back on the main screen leaves the app instead of coming back to setup.
        assertTrue(activity.isFinishing)
        // Pausing the started main activity detaches it from MainPresenter.
        follow(controller, MainActivity::class.java).pause()
    }

    @Test
    fun aCampusWithoutKnownBuildingsOffersNoDeviceToSelect() {
        // A campus whose buildings map is empty, holding one offline device.
        org(uid).collection("campuses").document("north").set(mapOf("displayName" to "North campus", "buildings" to mapOf<String, String>()))
        device(uid, "hall").set(mapOf("name" to "Annex hall", "campus" to "north", "building" to "annex", "status" to "offline"))
        start()
        signIn(email, PASSWORD)
        val view = current().view!!
        view.findViewById<Spinner>(R.id.campus).setSelection(choices<Campus>(R.id.campus).indexOfFirst { it.displayName == "North campus" })
        idle()
        assertEquals(emptyList<Building>(), choices<Building>(R.id.building))
        assertEquals(emptyList<Device>(), choices<Device>(R.id.device))
        view.findViewById<Button>(R.id.select_device_button).performClick()
        idle()
        // Select does nothing here: no device is stored and every device stays offline.
        assertNull(Preferences.device)
        // distinct collapses the three statuses to one value, so the list is [offline] only if all
        // three are offline.
        assertEquals(listOf("offline"), listOf("lobby", "door", "hall").map { fields(device(uid, it))!!["status"] }.distinct())
    }

    @Test
    fun backOnTheDeviceListSignsOutToTheForm() {
        start()
        signIn(email, PASSWORD)
        activity.onBackPressed()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(current() is AuthFragment)
        // Alpha 1 right after Back shows the form was put up without the fade-in.
        assertEquals(1f, current().view!!.alpha)
    }
}
