/*
 * Firestore campus record extending FirestoreModel, with empty defaults and a String-to-String
 * buildings map; toString returns only displayName.
 */
package io.talnelix.models

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Campus(
        val displayName: String = "",
        val url: String = "",
        val buildings: Map<String, String> = emptyMap()) : FirestoreModel() {
    override fun toString(): String {
        return displayName
    }
}
