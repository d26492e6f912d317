/*
 * Fetches an RSS feed and treats any item in the last loaded feed as an alert, the first item
 * being the one returned.
 */
package io.talnelix.readers

import org.mcsoxford.rss.RSSFeed
import org.mcsoxford.rss.RSSItem
import org.mcsoxford.rss.RSSReader
import org.mcsoxford.rss.RSSReaderException

/**
 * This is a very simple reader for the alert RSS feed.
 */
class RssReader(private var _url: String = "") {
    /**
     * Reading adds the current time in milliseconds as a query parameter, so each load requests a
     * distinct URL and avoids cached responses.
     */
    var url: String
        get() = "${_url}?cachebuster=${System.currentTimeMillis()}"
        set(value) {
            _url = value
        }

    private var feed: RSSFeed? = null
    private val reader = RSSReader()

    fun isAlert(): Boolean = (feed?.items?.size ?: 0) > 0

    fun getFirstAlert(): RSSItem? = if (isAlert()) feed?.items?.get(0) else null

    // Region: Methods

    @Throws(RSSReaderException::class)
    fun load(url: String) {
        this.url = url
        load()
    }

    @Throws(RSSReaderException::class)
    fun load() {
        feed = reader.load(url)
    }

    // End Region
}
