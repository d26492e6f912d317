/*
 * Serves an RSS feed from a local HTTP server and writes its URL into the alert document. Checks
 * that a feed item raises an alert_feed alert with its title and text and sets broadcast true. An
 * empty feed must return to the clock and online with broadcast false, and a stopped server must
 * show the RSS error toast.
 */
package io.talnelix

import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import io.talnelix.ui.alert.AlertFragment
import io.talnelix.ui.clock.ClockFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    /**
     * Volatile because the server's handler thread reads it while the test thread changes it.
     */
    @Volatile
    private var items = """<item><title>Campus closed</title><description>Snow day</description>
        <pubDate>Thu, 17 Dec 2026 08:00:00 GMT</pubDate></item>"""

    @Test
    fun feedItemsRaiseTheAlertAndAnUnreadableFeedShowsTheError() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/alerts.rss") { exchange ->
            val body = "<rss version=\"2.0\"><channel><title>Alerts</title><link>http://localhost/</link>" +
                    "<description>Alerts</description>$items</channel></rss>"
            exchange.sendResponseHeaders(200, body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val uid = seedOrg("feed@northfield.test")
        val alert = alertDoc(uid)
        alert.update("url", "http://localhost:${server.address.port}/alerts.rss")
        val main = startMain(uid, "feed@northfield.test").get()

        waitUntil("the feed alert") { main.screen() is AlertFragment }
        assertEquals("alert_feed", fields(device(uid, "desk"))!!["status"])
        assertEquals("Campus closed", main.screen().view!!.findViewById<TextView>(R.id.alert_title).text.toString())
        assertEquals("Snow day", main.screen().view!!.findViewById<TextView>(R.id.alert_text).text.toString())
        waitUntil("broadcast on") { fields(alert)!!["broadcast"] == true }

        // With no items the channel stays valid RSS but holds nothing to alert on.
        items = ""
        waitUntil("the clock") { main.screen() is ClockFragment }
        assertEquals("online", fields(device(uid, "desk"))!!["status"])
        waitUntil("broadcast off") { fields(alert)!!["broadcast"] == false }

        server.stop(0)
        waitUntil("the feed error") { latestToast() == main.getString(R.string.error_rss) }
    }
}
