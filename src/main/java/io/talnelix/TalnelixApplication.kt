/*
 * Application entry point that, on creation, stores itself in a companion field for global access
 * and gives Preferences its context. It also sets a Gson-backed serializer for PreferenceHolder
 * and registers one OnScreenOffReceiver for screen, battery and connectivity broadcasts. The
 * receiver later reads wakeLock from this instance to wake a device whose policy is locked.
 */
package io.talnelix

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.google.gson.Gson
import com.marcinmoskala.kotlinpreferences.PreferenceHolder
import com.marcinmoskala.kotlinpreferences.gson.GsonSerializer
import io.talnelix.persist.Preferences

class TalnelixApplication : Application() {
    companion object {
        private var context: TalnelixApplication? = null

        private fun setContext(application: TalnelixApplication) {
            context = application
        }

        fun getContext(): TalnelixApplication? {
            return context
        }
    }

    private lateinit var onScreenOffReceiver: OnScreenOffReceiver

    /**
     * Built on first access as a full wake lock that also causes wakeup, so acquiring it switches
     * the screen on.
     */
    val wakeLock: PowerManager.WakeLock by lazy {
        (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup")
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        Preferences.setContext(this)
        PreferenceHolder.serializer = GsonSerializer(Gson())
        registerKioskModeScreenOffReceiver()
    }

    private fun registerKioskModeScreenOffReceiver() {
        onScreenOffReceiver = OnScreenOffReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_BATTERY_OKAY)
        filter.addAction(Intent.ACTION_BATTERY_LOW)
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        // Literal value of ConnectivityManager.CONNECTIVITY_ACTION, the constant the receiver
        // matches on.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(onScreenOffReceiver, filter)
    }
}
