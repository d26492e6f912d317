/*
 * Routes the attached view from sign-in state and the saved device: signed out shows login, signed
 * in without a device shows the device list, and signed in with a device shows main. It listens to
 * Firebase auth and preference changes only between attach and detach.
 */
package io.talnelix.ui.setup

import android.content.SharedPreferences

import com.google.firebase.auth.FirebaseAuth

import io.talnelix.persist.Preferences

/**
 * Routes based on auth states
 *
 */

object SetupPresenter: SetupContract.Presenter {

    private var view: SetupContract.View? = null
    private val auth = FirebaseAuth.getInstance()
    // one instance, so that detach removes the listener added in attach
    private val authStateListener = FirebaseAuth.AuthStateListener { handleAuthStateChange(it) }

    override fun attach(view: SetupContract.View) {
        this.view = view
        auth.addAuthStateListener(authStateListener)
        Preferences.registerListener(::handlePreferenceChange)
    }

    private fun handleAuthStateChange(auth: FirebaseAuth) {
        if (auth.currentUser != null) {
            if (Preferences.device == null) {
                view?.showDeviceList()
            } else {
                view?.showMain()
            }
        } else {
            view?.showLogin()
        }
    }

    private fun handlePreferenceChange(preferences: SharedPreferences?, key: String?) {
        // Only a newly set device moves on to main; clearing it or changing other keys does
        // nothing.
        if ("DEVICE" == key && Preferences.device != null) {
            view?.showMain()
        }
    }

    override fun detach() {
        view = null
        auth.removeAuthStateListener(authStateListener)
        Preferences.deregisterListener(::handlePreferenceChange)
    }

}
