// Stand-in for Google Play services' tasks (com.google.android.gms.tasks), which no reachable
// registry serves: a task that is already complete when it is handed out, with the members this
// app calls. Its listeners run on the main looper, as the real ones do by default.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T> internal constructor(private val value: T?, val exception: Exception? = null) {
    val isSuccessful: Boolean
        get() = exception == null

    val result: T?
        get() = value

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (isSuccessful) Handler(Looper.getMainLooper()).post { listener.onSuccess(value as T) }
        return this
    }

    internal companion object {
        fun <T> forResult(value: T): Task<T> = Task(value)
        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}
