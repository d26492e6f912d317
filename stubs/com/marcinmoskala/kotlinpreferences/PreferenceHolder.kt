// Stand-in for KotlinPreferences (com.marcinmoskala.kotlinpreferences), which no reachable
// registry serves: nullable properties bound to keys of the default SharedPreferences, written
// and read back through PreferenceHolder.serializer; null removes the key.
package com.marcinmoskala.kotlinpreferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

interface Serializer {
    fun serialize(toSerialize: Any?): String?
    fun deserialize(serialized: String?, type: Type): Any?
}

/** Subclassed anonymously, as `object : TypeToken<T>() {}`, so that [type] is the full generic T. */
abstract class TypeToken<T> {
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}

abstract class PreferenceHolder {

    protected fun <T : Any> bindToPreferenceFieldNullable(clazz: KClass<T>, type: Type, key: String): ReadWriteProperty<PreferenceHolder, T?> =
            object : ReadWriteProperty<PreferenceHolder, T?> {
                override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T? =
                        preferences!!.getString(key, null)?.let { clazz.javaObjectType.cast(serializer!!.deserialize(it, type)) }

                override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
                    val editor = preferences!!.edit()
                    if (value == null) editor.remove(key) else editor.putString(key, serializer!!.serialize(value))
                    editor.apply()
                }
            }

    companion object {
        private var preferences: SharedPreferences? = null
        var serializer: Serializer? = null

        fun setContext(context: Context) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context)
        }
    }
}
