/*
 * Maps device statuses to lowercase strings, e.g. ALERT_FEED to "alert_feed", and back.
 */
package io.talnelix.util

/**
 * Valid status strings
 *
 */

enum class DeviceStatus {

    OFFLINE,
    ONLINE,
    ALERT_NATIVE,
    ALERT_FEED,
    ALERT_TEST;

    val status: String
        get() = this.name.toLowerCase()

    override fun toString(): String {
        return this.status
    }

    // get a DeviceStatus from a string
    companion object {

        fun fromString(status: String): DeviceStatus {
            // Matching is exact and case-sensitive; an unknown string makes first throw
            // NoSuchElementException.
            return DeviceStatus.values().first { it.status == status }
        }

    }

}
