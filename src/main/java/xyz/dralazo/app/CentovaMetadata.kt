/*
 * Fetches station stream info over HTTP and extracts a now-playing title and a listener count.
 * After trimming, a body starting with '<' is parsed as XML; any other body is parsed as a JSON
 * array or object and searched for the first matching key. Network failures from fetch propagate
 * as IOException, while unparseable bodies become Info(null, null).
 */
package xyz.dralazo.app

import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL

import javax.xml.parsers.DocumentBuilderFactory

import org.json.JSONArray
import org.json.JSONObject
import org.xml.sax.InputSource

object CentovaMetadata {
    /**
     * Both values are kept as the raw text found in the response, so a JSON listener count of 12
     * arrives as "12".
     */
    data class Info(val nowPlaying: String?, val listeners: String?)

    /**
     * Used only when the station.metadata system property is unset.
     */
    const val ENDPOINT = "https://solid41.streamupsolutions.com:2199/rpc/stationuser/streaminfo.get?x=1"

    @Throws(IOException::class)
    fun fetch(): Info {
        // Timeouts are in milliseconds, so a stalled server fails after 8 seconds to connect or 8
        // seconds per read instead of blocking the calling thread.
        val connection = (URL(System.getProperty("station.metadata", ENDPOINT)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json,text/plain,*/*")
        }
        try {
            // Trimming lets parse decide the format from the first character, even when the body
            // begins with whitespace or a newline.
            val body = connection.inputStream.bufferedReader().use { it.readText() }.trim()
            return parse(body)
        } finally {
            // Runs on success and on any exception, so the connection is dropped either way.
            connection.disconnect()
        }
    }

    private fun parse(body: String): Info {
        if (body.startsWith("<")) return parseXml(body)
        return try {
            // Any body not starting with '[' is treated as an object; malformed text throws and
            // ends in the catch below.
            val root = if (body.startsWith("[")) JSONArray(body) else JSONObject(body)
            Info(
                nowPlaying = find(root, setOf("song", "track", "title", "currenttrack", "current_song", "nowplaying")),
                listeners = find(root, setOf("listeners", "currentlisteners", "current_listeners"))
            )
        } catch (_: Exception) {
            Info(null, null)
        }
    }

    private fun parseXml(body: String): Info {
        return try {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isExpandEntityReferences = false
                // Not every parser supports these features, so failures are ignored
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            }
            val doc = factory
                .newDocumentBuilder()
                .parse(InputSource(StringReader(body)))
            // Names are tried in order, and only the first element of each tag is checked. With an
            // empty <song/> and <title>X</title>, the blank song is skipped and X is returned.
            fun value(vararg names: String): String? {
                for (name in names) {
                    val nodes = doc.getElementsByTagName(name)
                    if (nodes.length > 0) nodes.item(0).textContent?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
                }
                return null
            }
            Info(
                value("song", "track", "title", "currenttrack"),
                value("listeners", "currentlisteners", "current_listeners")
            )
        } catch (_: Exception) {
            Info(null, null)
        }
    }

    /**
     * Depth-first search in which the first match in iteration order wins. A key matches
     * case-insensitively, but only if its value is a scalar; otherwise that value is searched
     * before the next key. For {"data":{"Listeners":5}}, data does not match, the recursion
     * lowercases Listeners to listeners, and "5" is returned.
     */
    private fun find(node: Any?, keys: Set<String>): String? {
        when (node) {
            is JSONObject -> {
                val keysIt = node.keys()
                while (keysIt.hasNext()) {
                    val key = keysIt.next()
                    val value = node.opt(key)
                    if (key.lowercase() in keys && value != null && value !is JSONObject && value !is JSONArray) {
                        return value.toString()
                    }
                    find(value, keys)?.let { return it }
                }
            }
            is JSONArray -> for (i in 0 until node.length()) find(node.opt(i), keys)?.let { return it }
        }
        return null
    }
}
