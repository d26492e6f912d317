// Stand-in for android-rss (org.mcsoxford.rss), which no reachable registry serves: fetches a
// feed over HTTP and hands the parsing on to Rome.
package org.mcsoxford.rss

import com.rometools.rome.io.SyndFeedInput
import com.rometools.rome.io.XmlReader
import java.net.URL
import java.util.Date

class RSSItem internal constructor(val title: String?, val description: String?, val pubDate: Date?)

class RSSFeed internal constructor(val items: List<RSSItem>)

class RSSReaderException(cause: Throwable) : Exception(cause)

class RSSReader {

    @Throws(RSSReaderException::class)
    fun load(uri: String): RSSFeed = try {
        XmlReader(URL(uri)).use { xml ->
            RSSFeed(SyndFeedInput().build(xml).entries.map { RSSItem(it.title, it.description?.value, it.publishedDate) })
        }
    } catch (e: Exception) {
        throw RSSReaderException(e)
    }
}
