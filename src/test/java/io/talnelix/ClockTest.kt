/*
 * Checks the clock screen after start: time, date, device and organisation names, and the default
 * colours. It then checks that theme changes written to the organisation document recolour the
 * screen and load a logo from Storage. It also checks that renaming the device shows up and that
 * an unparseable colour falls back to the default.
 */
package io.talnelix

import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import io.talnelix.ui.clock.ClockFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ClockTest {

    @Test
    fun clockShowsTimeDeviceOrgAndFollowsTheTheme() {
        FirebaseAuth.getInstance().signOut()
        val uid = seedOrg("clock@northfield.test")
        val main = startMain(uid, "clock@northfield.test").get()
        val fragment = main.screen()
        assertTrue(fragment is ClockFragment)
        val view = fragment.view!!
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        fun background(id: Int) = (view.findViewById<android.view.View>(id).background as ColorDrawable).color

        // Robolectric keeps windows hidden from their views; a device shows them, and the clocks tick then.
        main.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        idle()
        // The time must start with one or two hour digits, a colon and two minute digits; anything
        // may follow, such as an AM/PM mark.
        assertTrue(text(R.id.time).matches(Regex("\\d{1,2}:\\d{2}.*")))
        assertTrue(text(R.id.date).isNotEmpty())
        assertEquals("Library desk", text(R.id.device_name))
        assertEquals("Northfield College", text(R.id.org_name))
        assertEquals(ContextCompat.getColor(main, R.color.clock), background(R.id.clock_container))
        assertEquals(ContextCompat.getColor(main, R.color.status_text), view.findViewById<TextView>(R.id.org_name).currentTextColor)

        // A 4 by 4 black PNG is uploaded so the logo path written below names a real object.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        FirebaseStorage.getInstance().reference.child("logos/northfield.png").putBytes(png.toByteArray())
        org(uid).update("theme", mapOf("clockColor" to "#000000", "statusTextColor" to "#FFFF00", "logo" to "logos/northfield.png"))
        device(uid, "desk").update("name", "Front desk")
        waitUntil("the logo") { view.findViewById<ImageView>(R.id.logo).drawable != null }

        // #000000 and #FFFF00 are parsed as opaque ARGB: 0xFF000000 and 0xFFFFFF00.
        assertEquals(0xFF000000.toInt(), background(R.id.clock_container))
        assertEquals(0xFFFFFF00.toInt(), view.findViewById<TextView>(R.id.org_name).currentTextColor)
        // The theme gave no status colour, so the status bar keeps its default.
        assertEquals(ContextCompat.getColor(main, R.color.status), background(R.id.status_container))
        assertEquals("Front desk", text(R.id.device_name))

        // blue2 is no colour the parser accepts, so the clock background goes back to the resource
        // default, not to the last good colour.
        org(uid).update("theme.clockColor", "blue2")
        idle()
        assertEquals(ContextCompat.getColor(main, R.color.clock), background(R.id.clock_container))
    }
}
