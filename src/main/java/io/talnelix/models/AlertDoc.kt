/*
 * Firestore document wrapping an optional Alert; the defaults allow construction with no
 * arguments.
 */
package io.talnelix.models

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class AlertDoc(
        val alert: Alert? = null,
        val url: String = "",
        val type: String = "",
        val broadcast: Boolean = false
)
