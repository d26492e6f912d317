// Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that no
// reachable registry serves: accounts live in memory, created by createUserWithEmailAndPassword
// (which, unlike the real one, leaves the current user as it is). Sign-in succeeds only for a
// known e-mail with its password. Auth-state listeners hear the current state once when added and
// again on each sign-in and sign-out, on the main looper.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, internal val password: String)

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuthException(message: String) : Exception(message)

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val accounts = HashMap<String, FirebaseUser>()
    private val listeners = mutableListOf<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        if (email in accounts) return Task.forException(FirebaseAuthException("The e-mail address is already in use."))
        val user = FirebaseUser(UUID.randomUUID().toString(), password)
        accounts[email] = user
        Task.forResult(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = synchronized(this) { accounts[email] }
        if (user == null || user.password != password) {
            return Task.forException(FirebaseAuthException("The e-mail address or the password is wrong."))
        }
        currentUser = user
        notifyListeners()
        return Task.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() = listeners.toList().forEach(::post)

    private fun post(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
