/*
 * Hosts the setup flow in one container, swapping a login screen and a device list as
 * SetupPresenter calls back through the view contract. The activity registers with the shared
 * presenter in onResume and leaves it in onPause, so routing calls arrive only while it is in the
 * foreground. Each fragment is created once per activity and reused on every switch, and each
 * switch goes on the back stack.
 */
package io.talnelix.ui.setup

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import io.talnelix.R
import io.talnelix.ui.auth.AuthFragment
import io.talnelix.ui.devices.DeviceListFragment
import io.talnelix.ui.main.MainActivity

class SetupActivity : AppCompatActivity(), SetupContract.View {

    private val TAG = SetupActivity::class.java.name
    private val authFragment = AuthFragment.newInstance()
    private val deviceListFragment = DeviceListFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
    }

    override fun onResume() {
        super.onResume()
        SetupPresenter.attach(this)
    }

    override fun onPause() {
        super.onPause()
        SetupPresenter.detach()
    }

    override fun onBackPressed() {
        // While the device list is on screen, back calls its logout instead of popping the stack;
        // in any other state the default back handling runs.
        if (deviceListFragment.isVisible) {
            deviceListFragment.logout()
        } else {
            super.onBackPressed()
        }
    }

    override fun showLogin() {
        // This is false when login replaces a visible device list, and true otherwise, such as on
        // first load.
        authFragment.animate = !deviceListFragment.isVisible
        showFragment(authFragment, R.anim.enter_from_left, R.anim.exit_to_right)
    }

    override fun showDeviceList() {
        showFragment(deviceListFragment, R.anim.enter_from_right, R.anim.exit_to_left)
    }

    override fun showMain() {
        // Drops the device list from the container before MainActivity starts, and ends setup so
        // that back leaves the app; MainActivity starts setup again when it needs it.
        removeFragment(deviceListFragment) // clean up
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun showError(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    private fun showFragment(fragment: Fragment, enterAnimation: Int, exitAnimation: Int) {
        val current = supportFragmentManager.findFragmentById(R.id.setup_container)
        // Animations run only when a visible fragment is being replaced; with an empty or hidden
        // container the first screen appears without them.
        if (current != null && current.isVisible) {
            replaceFragment(fragment, enterAnimation, exitAnimation)
        } else {
            replaceFragment(fragment, 0, 0)  // no animation for first load
        }
    }

    private fun replaceFragment(fragment: Fragment, enterAnimation: Int, exitAnimation: Int) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(enterAnimation, exitAnimation)
            .replace(R.id.setup_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun removeFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .remove(fragment)
            .commit()
    }
}
