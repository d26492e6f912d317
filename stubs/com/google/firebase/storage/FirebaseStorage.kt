// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), which no reachable
// registry serves: files are held in memory by path, put there by putBytes (the seeding member)
// and read back by FirebaseImageLoader.
package com.google.firebase.storage

import java.util.concurrent.ConcurrentHashMap

class FirebaseStorage private constructor() {
    internal val files = ConcurrentHashMap<String, ByteArray>()

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, internal val path: String) {

    fun child(pathString: String) = StorageReference(storage, "$path/$pathString".trim('/'))

    fun putBytes(bytes: ByteArray) {
        storage.files[path] = bytes
    }

    internal val bytes: ByteArray?
        get() = storage.files[path]
}
