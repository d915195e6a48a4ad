/*
 * Stand-in for the station's stream and streaminfo servers, which can't be had here: on 127.0.0.1
 * it broadcasts a folder's MP3 files in a loop at their bitrate to every listener at once, and
 * streaminfo answers, as JSON, the track on air (its file name) and the listener count.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject

class StationServer(folder: File, port: Int = 0) : AutoCloseable {
    private val tracks = folder.listFiles { file -> file.extension.equals("mp3", true) }!!.sortedBy { it.name }
    private val listeners = CopyOnWriteArrayList<LinkedBlockingQueue<ByteArray>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val handlers = Executors.newCachedThreadPool()
    private val onAir = Thread(::broadcast)

    @Volatile
    var nowPlaying = ""
        private set

    val streamUrl = "http://127.0.0.1:${server.address.port}/stream"
    val metadataUrl = "http://127.0.0.1:${server.address.port}/rpc/stationuser/streaminfo.get"

    init {
        server.executor = handlers
        server.createContext("/stream", ::listen)
        server.createContext("/rpc/stationuser/streaminfo.get", ::streamInfo)
        server.start()
        onAir.start()
    }

    /** Sends each track to the listeners a tenth of a second at a time. */
    private fun broadcast() {
        try {
            while (true) for (track in tracks) {
                val bytes = track.readBytes()
                val tenth = bitrate(bytes) / 80
                nowPlaying = track.nameWithoutExtension
                var next = System.currentTimeMillis()
                for (start in bytes.indices step tenth) {
                    val chunk = bytes.copyOfRange(start, minOf(start + tenth, bytes.size))
                    listeners.forEach { it.offer(chunk) }
                    next += 100
                    Thread.sleep(maxOf(0, next - System.currentTimeMillis()))
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    /** Bits per second of the first MPEG audio layer III frame, past any ID3v2 tag. */
    private fun bitrate(bytes: ByteArray): Int {
        fun at(i: Int) = bytes[i].toInt() and 0xFF
        var i = if (String(bytes, 0, 3) == "ID3") 10 + (at(6) shl 21 or (at(7) shl 14) or (at(8) shl 7) or at(9)) else 0
        while (!(at(i) == 0xFF && at(i + 1) and 0xE0 == 0xE0)) i++
        val kbps = if (at(i + 1) and 0x08 != 0) MPEG1_KBPS else MPEG2_KBPS
        return kbps[at(i + 2) shr 4] * 1000
    }

    private fun listen(exchange: HttpExchange) {
        val queue = LinkedBlockingQueue<ByteArray>()
        exchange.responseHeaders.add("Content-Type", "audio/mpeg")
        exchange.sendResponseHeaders(200, 0)
        listeners += queue
        try {
            exchange.responseBody.use { out -> while (true) out.apply { write(queue.take()) }.flush() }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            listeners -= queue
        }
    }

    private fun streamInfo(exchange: HttpExchange) {
        val song = JSONObject().put("song", nowPlaying).put("listeners", listeners.size)
        val body = JSONObject().put("type", "result").put("data", JSONArray().put(song)).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() {
        onAir.interrupt()
        server.stop(0)
        handlers.shutdownNow()
    }

    private companion object {
        val MPEG1_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        val MPEG2_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    }
}
