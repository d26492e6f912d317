/*
 * Checks in Robolectric that writing an alert into the organisation's alert document puts the main
 * screen into a red flashing alert with sound and sets the device status to alert_native. It then
 * checks that setting retractedAt brings back the clock, sets the status to online and releases
 * the media player.
 */
package io.talnelix

import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import io.talnelix.ui.alert.AlertFragment
import io.talnelix.ui.clock.ClockFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AlertTest {

    @Test
    fun anActiveAlertFlashesAndSoundsUntilItIsRetracted() {
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // The create listener captures the player the app makes, so its playing state and later
        // its END state can be checked.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val uid = seedOrg("alert@northfield.test")
        val main = startMain(uid, "alert@northfield.test").get()
        val red = ContextCompat.getColor(main, R.color.alertRed)
        val alert = alertDoc(uid)
        // Cut to whole seconds, so that 12,345 ms becomes 12,000 and the issued time has no
        // milliseconds.
        val issued = Date(Date().time / 1000 * 1000)

        alert.update("alert", mapOf("title" to "Severe weather", "message" to "Go to the basement", "issuedAt" to issued))
        waitUntil("the alert to flash") {
            (main.screen().view?.findViewById<View>(R.id.alert_status)?.background as ColorDrawable?)?.color == red
        }
        assertEquals("alert_native", fields(device(uid, "desk"))!!["status"])
        val view = main.screen().view!!
        assertEquals("Severe weather", view.findViewById<TextView>(R.id.alert_title).text.toString())
        assertEquals("Go to the basement", view.findViewById<TextView>(R.id.alert_text).text.toString())
        assertEquals(issued.toString(), view.findViewById<TextView>(R.id.alert_timestamp).text.toString())
        assertTrue(player!!.isPlaying)

        alert.update("alert.retractedAt", Date())
        waitUntil("the clock") { main.screen() is ClockFragment }
        assertEquals("online", fields(device(uid, "desk"))!!["status"])
        // END is the state a released player reaches, so the sound was stopped and freed, not only
        // paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertTrue(main.screen() !is AlertFragment)
    }
}
