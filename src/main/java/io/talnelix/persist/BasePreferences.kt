/*
 * Tracks change listeners on the app's default SharedPreferences, accepting either listener
 * objects or Kotlin lambdas and detaching them singly or all at once. setContext must run first,
 * since it sets up the PreferenceHolder base and the preferences that every register and
 * deregister call uses; before it, registrations are only kept in the local collections.
 */
package io.talnelix.persist

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.marcinmoskala.kotlinpreferences.PreferenceHolder

open class BasePreferences : PreferenceHolder() {
    private var preferences: SharedPreferences? = null
    /**
     * Strong references here keep listeners alive, since SharedPreferences holds registered
     * listeners only weakly.
     */
    private val listeners = mutableListOf<SharedPreferences.OnSharedPreferenceChangeListener>()
    private val lambdaListeners = mutableMapOf<Int, SharedPreferences.OnSharedPreferenceChangeListener>()

    fun setContext(context: Context) {
        PreferenceHolder.setContext(context)
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    fun registerListener(listener: (SharedPreferences, String) -> Unit) {
        val wrapper = SharedPreferences.OnSharedPreferenceChangeListener(listener)
        // Keyed by hashCode, so deregistering with the same lambda reference finds this wrapper; a
        // second lambda with an equal hash replaces the stored entry.
        lambdaListeners[listener.hashCode()] = wrapper
        preferences?.registerOnSharedPreferenceChangeListener(wrapper)
    }

    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners.add(listener)
        preferences?.registerOnSharedPreferenceChangeListener(listener)
    }

    fun deregisterListener(listener: (SharedPreferences, String) -> Unit) {
        val wrapper = lambdaListeners[listener.hashCode()]
        preferences?.unregisterOnSharedPreferenceChangeListener(wrapper)
        lambdaListeners.remove(listener.hashCode())
    }

    fun deregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners.remove(listener)
        preferences?.unregisterOnSharedPreferenceChangeListener(listener)
    }

    fun deregisterAllListeners() {
        listeners.forEach { preferences?.unregisterOnSharedPreferenceChangeListener(it) }
        listeners.clear()
        lambdaListeners.forEach { preferences?.unregisterOnSharedPreferenceChangeListener(it.value) }
        lambdaListeners.clear()
    }
}
