/*
 * Runs the options menu end to end on one main activity. Lock pins the app, stores the locked
 * policy and empties the menu, and a remote unlock action restores it. Change device marks the
 * device offline, clears the stored device and goes to the device list, where picking one returns
 * to the main screen. Log out marks that device offline, signs out and shows the sign-in form.
 */
package io.talnelix

import android.widget.Button
import com.google.firebase.auth.FirebaseAuth
import io.talnelix.persist.Preferences
import io.talnelix.ui.auth.AuthFragment
import io.talnelix.ui.devices.DeviceListFragment
import io.talnelix.ui.main.MainActivity
import io.talnelix.ui.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    private val email = "menu@northfield.test"
    /**
     * Fields are set when the test class is made, so the test starts with a seeded org and a
     * started main activity.
     */
    private val uid = seedOrg(email)
    private var main = startMain(uid, email)

    /**
     * A fresh RoboMenu on each call shows what onCreateOptionsMenu adds right now, which is
     * nothing while locked.
     */
    private fun menuTitles() = RoboMenu(main.get()).let { menu ->
        main.get().onCreateOptionsMenu(menu)
        (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    private fun click(item: Int) {
        shadowOf(main.get()).clickMenuItem(item)
        idle()
    }

    /** The presenters are process-wide, so the menu's way out and back is one run. */
    @Test
    fun menuLocksChangesTheDeviceAndLogsOut() {
        assertEquals(listOf("Lock", "Change device", "Log out"), menuTitles())
        click(R.id.lock)
        assertTrue(shadowOf(main.get()).isLockTask)
        assertEquals("locked", fields(device(uid, "desk"))!!["policy"])
        assertEquals(emptyList<String>(), menuTitles())
        device(uid, "desk").update("action", "unlock")
        idle()
        assertFalse(shadowOf(main.get()).isLockTask)
        assertEquals(3, menuTitles().size)

        click(R.id.change_device)
        assertEquals("offline", fields(device(uid, "desk"))!!["status"])
        assertNull(Preferences.device)
        val setup = follow(main, SetupActivity::class.java)
        val list = setup.get().supportFragmentManager.findFragmentById(R.id.setup_container)!!
        assertTrue(list is DeviceListFragment)
        list.view!!.findViewById<Button>(R.id.select_device_button).performClick()
        idle()
        main = follow(setup, MainActivity::class.java)
        // The picked device may differ from desk, so its id is read from what was stored.
        val picked = Preferences.device!!.id
        assertEquals("online", fields(device(uid, picked))!!["status"])

        click(R.id.logout)
        assertEquals("offline", fields(device(uid, picked))!!["status"])
        assertNull(FirebaseAuth.getInstance().currentUser)
        val form = follow(main, SetupActivity::class.java).get().supportFragmentManager.findFragmentById(R.id.setup_container)
        assertTrue(form is AuthFragment)
    }
}
