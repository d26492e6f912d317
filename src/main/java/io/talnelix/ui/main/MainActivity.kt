/*
 * Hosts the main screen and switches its one container between a clock fragment and an alert
 * fragment as MainPresenter directs. The activity attaches itself to the presenter on resume and
 * detaches on pause. Every view method wraps its work in runOnUiThread, and each switch away from
 * the alert stops its flashing and audio first. An interactive flag decides whether the options
 * menu exists, and lock task mode is entered and left together with it.
 */
package io.talnelix.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import io.talnelix.R
import io.talnelix.models.Alert
import io.talnelix.ui.alert.AlertFragment
import io.talnelix.ui.clock.ClockFragment
import io.talnelix.ui.setup.SetupActivity

class MainActivity : AppCompatActivity(), MainContract.View {

    /**
     * The presenter calls from worker threads, so every view method runs its work on the UI thread.
     */
    private val clockFragment = ClockFragment.newInstance()
    private val alertFragment = AlertFragment.newInstance()
    /**
     * Read by onCreateOptionsMenu and flipped only by the two interactivity methods, each of which
     * rebuilds the menu.
     */
    private var interactive = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onResume() {
        super.onResume()
        MainPresenter.attach(this)
    }

    override fun onPause() {
        super.onPause()
        MainPresenter.detach()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Locked, there is no menu at all.
        if (interactive) menuInflater.inflate(R.menu.main, menu)
        // Returning false keeps the menu from being shown.
        return interactive
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Each choice is only forwarded to the presenter and consumed here.
            R.id.lock -> MainPresenter.disableInteractivity()
            R.id.change_device -> MainPresenter.changeDevice()
            R.id.logout -> MainPresenter.logout()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun showSetup() = runOnUiThread {
        stopAlert()
        startActivity(Intent(this, SetupActivity::class.java))
        // Finishing keeps Back on the setup screen from returning here.
        finish()
    }

    override fun showClock() = runOnUiThread {
        stopAlert()
        showFragment(clockFragment)
    }

    override fun showAlert(alert: Alert) = runOnUiThread {
        alertFragment.alert = alert
        // The fragment must be in place before flashing starts, since the flashing reads its views.
        showFragment(alertFragment)
        alertFragment.startFlashing()
        alertFragment.startAudio()
    }

    override fun showErrorRSS() = runOnUiThread {
        Toast.makeText(applicationContext, R.string.error_rss, Toast.LENGTH_SHORT).show()
    }

    override fun showFirestoreAlert(restart: Boolean) = runOnUiThread {
        // With restart true the message is the pending-writes text, a space, then the restart
        // text; with false it is only the first.
        val msg = getString(R.string.error_pending_writes) + if (restart) " " + getString(R.string.error_pending_writes_restart) else ""
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    override fun reboot() = runOnUiThread {
        (getSystemService(Context.POWER_SERVICE) as PowerManager).reboot(null)
    }

    override fun disableInteractivity() = runOnUiThread {
        interactive = false
        // invalidateOptionsMenu makes onCreateOptionsMenu run again and read the new flag.
        invalidateOptionsMenu()
        startLockTask()
    }

    override fun enableInteractivity() = runOnUiThread {
        interactive = true
        invalidateOptionsMenu()
        stopLockTask()
    }

    private fun stopAlert() {
        alertFragment.stopFlashing()
        alertFragment.stopAudio()
    }

    private fun showFragment(fragment: Fragment) {
        // A fragment that is already added is left as it is, so a repeated showAlert or showClock
        // neither replaces it nor recreates its views. commitNow makes the swap happen before this
        // call returns.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_container, fragment)
                .commitNowAllowingStateLoss()
        }
    }
}
