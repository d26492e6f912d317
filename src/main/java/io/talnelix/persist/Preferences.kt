package io.talnelix.persist

import com.marcinmoskala.kotlinpreferences.TypeToken
import io.talnelix.models.Alert
import io.talnelix.models.Device
import io.talnelix.models.Organization

// region Preference Wrapper
/**
 * This is a convenience class that allows for the SharedPreferences for the whole application to be globally accessible in one location in
 * a simple and concise way.  It allows for checking defaults for the same property in one location and fetching them from anywhere.
 */
object Preferences : BasePreferences() {
    // region Preference Keys
    object Keys {
        /**
         * These strings are the SharedPreferences names the values are saved under. Renaming one
         * leaves values saved under the old name unread, so the property then reads as null.
         */
        const val organizationKey = "ORGANIZATION"
        const val deviceKey = "DEVICE"
        const val alertKey = "ALERT"
    }
    // endregion

    // region Preferences
    // Organization
    var organization by bindToPreferenceFieldNullable(Organization::class, object : TypeToken<Organization>() {}.type, Keys.organizationKey)
    // Device
    var device by bindToPreferenceFieldNullable(Device::class, object : TypeToken<Device>() {}.type, Keys.deviceKey)
    // Alert
    var alert by bindToPreferenceFieldNullable(Alert::class, object : TypeToken<Alert>() {}.type, Keys.alertKey)
    // endregion
}
// endregion
