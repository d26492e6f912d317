/*
 * Optional display settings for an Organization; each field stays null when the document omits it.
 */
package io.talnelix.models

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Theme(
        val clockColor: String? = null,
        val clockTextColor: String? = null,
        val logo: String? = null,
        val statusColor: String? = null,
        val statusTextColor: String? = null)
