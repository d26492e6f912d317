/*
 * Adapts a Gson instance to Serializer: values become JSON strings, and JSON parses back into a
 * given reflective Type.
 */
package com.marcinmoskala.kotlinpreferences.gson

import com.google.gson.Gson
import com.marcinmoskala.kotlinpreferences.Serializer
import java.lang.reflect.Type

class GsonSerializer(val gson: Gson) : Serializer {

    override fun serialize(toSerialize: Any?): String? = gson.toJson(toSerialize)

    override fun deserialize(serialized: String?, type: Type): Any? {
        try {
            return gson.fromJson(serialized, type)
        } catch (e: Throwable) {
            // Every Throwable is rewrapped as an Error that names the target type and the raw
            // input.
            throw Error("Error in parsing to $type. The string to parse: \"$serialized\"", e)
        }
    }
}
