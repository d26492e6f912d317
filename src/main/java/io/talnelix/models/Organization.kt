/*
 * Organization record mapped from Firestore, with an optional theme and with campuses and devices
 * keyed by string.
 */
package io.talnelix.models

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Organization(
        val displayName: String = "",
        val name: String = "",
        val url: String = "",
        val theme: Theme? = null,
        val campuses: Map<String, Campus> = mapOf(),
        val devices: Map<String, Device> = mapOf()) : FirestoreModel() {
    override fun toString(): String {
        return name
    }
}
