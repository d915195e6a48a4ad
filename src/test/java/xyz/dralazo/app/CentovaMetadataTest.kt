/*
 * Checks how CentovaMetadata.fetch reads a metadata reply. Each body is served from a one-shot
 * loopback HTTP server, and the station.metadata property is pointed at that server. JSON objects,
 * JSON arrays and XML must all give the same Info, and unreadable bodies must give nulls instead
 * of throwing.
 */
package xyz.dralazo.app

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.dralazo.app.CentovaMetadata.Info

@RunWith(RobolectricTestRunner::class)
class CentovaMetadataTest {
    /** Fetches from a server of the test's own that answers [body]. */
    private fun fetch(body: String): Info {
        // Port 0 lets the system pick a free port, so tests never collide on one.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        // The property is process-wide, so each call overwrites the one set before it.
        System.setProperty("station.metadata", "http://127.0.0.1:${server.address.port}/")
        // The server stops in finally, even when fetch throws.
        return try { CentovaMetadata.fetch() } finally { server.stop(0) }
    }

    @Test
    fun readsJsonObjectsJsonArraysAndXml() {
        assertEquals(Info("Song A", "3"), fetch("""{"song": "Song A", "listeners": 3}"""))
        // The listener count and the song sit in different array elements, one nested under data,
        // and both are expected to be found.
        assertEquals(Info("Song A", "3"), fetch("""
            [{"data": {"listeners": 3}}, {"currentTrack": "Song A"}]"""))
        assertEquals(Info("Song A", "3"), fetch("<info><song>Song A</song><listeners>3</listeners></info>"))
    }

    @Test
    fun earlierKeysWinBlankXmlFallsThroughAndMatchedObjectsAreSearched() {
        assertEquals("First", fetch("""{"title": "First", "song": "Second"}""").nowPlaying)
        assertEquals("Track", fetch("<i><title>Title</title><song> </song><track>Track</track></i>").nowPlaying)
        assertEquals("Inner", fetch("""{"song": {"title": "Inner"}}""").nowPlaying)
    }

    @Test
    fun unreadableBodiesGiveNoSong() {
        assertEquals(Info(null, null), fetch("Service unavailable"))
        assertEquals(Info(null, null), fetch("<info><song>"))
    }
}
