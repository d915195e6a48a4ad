package xyz.dralazo.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StationServer

/** The start (see README): the app in Robolectric, its host here, with the station stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run(): Unit = StationServer(File(System.getProperty("music", "src/test/station"))).use { station ->
        Host(
            System.getProperty("station.stream", station.streamUrl),
            System.getProperty("station.metadata", station.metadataUrl)
        ).use { host ->
            val activity = host.activity.get()
            host.pass(1000)
            // The word start comes first so the state before any tap is printed; empty words are
            // dropped, so a missing taps property runs only that.
            for (word in listOf("start") + System.getProperty("taps", "").split(" ").filter(String::isNotEmpty)) {
                // Any word other than start or wait must be a field name in R.id, looked up by
                // reflection; an unknown name throws.
                when (word) {
                    "start" -> {}
                    "wait" -> host.pass(30_000)
                    else -> host.tap(R.id::class.java.getField(word).getInt(null), 5000)
                }
                println("$word: status \"${host.text(R.id.status)}\", badge \"${host.text(R.id.liveBadge)}\", " +
                    "now playing \"${host.text(R.id.nowPlaying)}\", button \"${host.text(R.id.play)}\"")
                // Drains every intent started since the last word; the sequence ends at the first
                // null.
                generateSequence { shadowOf(activity).nextStartedActivity }.forEach { intent ->
                    val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    println("  started ${intent.toUri(0)} ${inner?.toUri(0).orEmpty()}")
                }
            }
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
