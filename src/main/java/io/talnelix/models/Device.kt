/*
 * Device record mapped from Firestore; the all-default parameters give it the no-argument
 * constructor that mapping needs.
 */
package io.talnelix.models

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Device(
    val action: String = "",
    val building: String = "",
    val campus: String = "",
    val status: String = "",
    val name: String = "",
    val policy: String = "") : FirestoreModel() {
    /**
     * Renders only name, so it is blank when the name is missing.
     */
    override fun toString(): String {
        return name
    }
}
