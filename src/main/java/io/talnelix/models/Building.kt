/*
 * Firestore building record with empty-string defaults; toString returns just the name.
 */
package io.talnelix.models

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Building(
        val id: String = "",
        val name: String = "")
{
    override fun toString(): String {
        return name
    }
}
