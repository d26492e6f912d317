/*
 * Firestore alert record; the no-argument constructor lets Firestore instantiate it, and an alert
 * counts as active once issued until a retraction date is set.
 */
package io.talnelix.models

import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.Date

@IgnoreExtraProperties
data class Alert(
        val title: String?,
        val message: String?,
        val issuedAt: Date?,
        val retractedAt: Date? = null) {
    constructor() : this(null, null, null, null)

    fun isEmpty(): Boolean {
        return title == null && message == null
    }

    fun isActive(): Boolean {
        return issuedAt != null && retractedAt == null
    }
}
