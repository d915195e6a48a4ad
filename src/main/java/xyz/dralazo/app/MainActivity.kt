/*
 * Main screen that plays the station through a MediaController bound to PlaybackService and shows
 * a polled now-playing line. The controller is built asynchronously, and only when it resolves on
 * the main executor are the player listener and the play button handler attached, so taps before
 * then do nothing. Player state, errors and a delayed check after each play tap drive the status
 * text, the badge and the button label. playStarted records that live audio has been seen.
 * Metadata is fetched on a background thread every 30 seconds, and onDestroy stops the loop, the
 * thread and the controller.
 */
package xyz.dralazo.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {
    /**
     * Carries both the metadata loop and the delayed live check, so onDestroy can clear them
     * together.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs fetches one at a time, off the UI thread and in submission order.
     */
    private val metadataExecutor = Executors.newSingleThreadExecutor()
    /**
     * Assigned in onCreate; onDestroy checks isInitialized before releasing it.
     */
    private lateinit var future: ListenableFuture<MediaController>
    /**
     * Null until the future completes successfully, and it stays null if building fails.
     */
    private var controller: MediaController? = null
    /**
     * While true, buffering no longer shows the connecting text. It is reset by a new play tap and
     * by errors.
     */
    private var playStarted = false
    private lateinit var nowPlaying: TextView

    /**
     * Reschedules itself after each refresh, giving about one fetch every 30 seconds until
     * onDestroy removes it.
     */
    private val metadataRefresh = object : Runnable {
        override fun run() {
            refreshMetadata()
            handler.postDelayed(this, 30_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestNotificationPermission()

        val status = findViewById<TextView>(R.id.status)
        val liveBadge = findViewById<TextView>(R.id.liveBadge)
        val play = findViewById<Button>(R.id.play)
        nowPlaying = findViewById(R.id.nowPlaying)
        // Posted rather than called directly, so the first fetch starts after onCreate returns.
        handler.post(metadataRefresh)

        future = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, PlaybackService::class.java))
        ).buildAsync()

        future.addListener({
            // If building fails, the listener returns before the button is wired, which leaves
            // playback controls inactive.
            controller = try { future.get() } catch (e: Exception) { return@addListener }
            controller?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        // Ready is shown only when nothing is playing and there is no error, so
                        // the message set by onPlayerError is not overwritten.
                        Player.STATE_IDLE -> if (controller?.isPlaying != true && controller?.playerError == null) {
                            status.text = "Ready to play live radio"
                            liveBadge.text = "READY"
                        }
                        // A mid-stream rebuffer after live audio keeps the live text instead of
                        // reverting to connecting.
                        Player.STATE_BUFFERING -> if (!playStarted) {
                            status.text = "Connecting to Sample Station..."
                            liveBadge.text = "TUNING IN"
                        }
                        Player.STATE_READY -> if (controller?.isPlaying == true) {
                            status.text = "LIVE - Sample Station"
                            liveBadge.text = "ON AIR"
                            playStarted = true
                        }
                        Player.STATE_ENDED -> status.text = "Radio stream ended"
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    play.text = if (isPlaying) "\u2161  PAUSE RADIO" else "\u25b6  PLAY LIVE RADIO"
                    if (isPlaying) {
                        playStarted = true
                        status.text = "LIVE - Sample Station"
                        liveBadge.text = "ON AIR"
                    } else if (controller?.playbackState != Player.STATE_BUFFERING) {
                        status.text = "Radio paused"
                        liveBadge.text = "PAUSED"
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    play.text = "\u25b6  PLAY LIVE RADIO"
                    playStarted = false
                    liveBadge.text = "OFF AIR"
                    status.text = "Can't connect to the radio right now. Try again in a moment."
                }
            }.also { if (controller?.isPlaying == true) it.onIsPlayingChanged(true) })

            play.setOnClickListener {
                val player = controller ?: return@setOnClickListener
                if (player.isPlaying) {
                    player.pause()
                } else {
                    // Reset before play so that buffering for this new attempt shows connecting
                    // again.
                    playStarted = false
                    status.text = "Connecting to Sample Station..."
                    liveBadge.text = "TUNING IN"
                    player.play()
                    // Assume the stream is live if playback is still requested and error-free after a short wait
                    handler.postDelayed({
                        // A pause, an error or a closing screen within the 4.5 seconds cancels the
                        // forced live display.
                        if (!isFinishing && controller?.playWhenReady == true && controller?.playerError == null) {
                            playStarted = true
                            play.text = "\u2161  PAUSE RADIO"
                            status.text = "LIVE - Sample Station"
                            liveBadge.text = "ON AIR"
                        }
                    }, 4500)
                }
            }
        }, mainExecutor)

        findViewById<Button>(R.id.site).setOnClickListener { open("https://station.example/") }
        findViewById<Button>(R.id.chat).setOnClickListener { open("https://station.example/chat.html") }
        findViewById<Button>(R.id.schedule).setOnClickListener { open("https://station.example/schedule.html") }
        findViewById<Button>(R.id.playlist).setOnClickListener { open("https://station.example/playlist.html") }
        findViewById<Button>(R.id.djInfo).setOnClickListener { open("https://station.example/dj-info.html") }
        findViewById<Button>(R.id.contact).setOnClickListener { open("https://station.example/contact.html") }
        findViewById<Button>(R.id.share).setOnClickListener { shareStation() }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW.
     */
    private fun open(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun shareStation() {
        // Wrapped in a chooser so the user picks the target app.
        startActivity(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Lock in to Sample Station: https://station.example/")
        }.let { Intent.createChooser(it, "Share Sample Station") })
    }

    private fun refreshMetadata() {
        metadataExecutor.execute {
            // Any failure, including IOException, becomes an empty Info, so the fallback text is
            // shown instead.
            val info = try {
                CentovaMetadata.fetch()
            } catch (e: Exception) {
                CentovaMetadata.Info(null, null)
            }
            runOnUiThread {
                // A missing or blank title falls back to the fixed text.
                nowPlaying.text = info.nowPlaying?.takeIf { it.isNotBlank() } ?: "Live station mix"
            }
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
    }

    override fun onDestroy() {
        // A null token removes every pending runnable, which stops both the metadata loop and any
        // pending live check.
        handler.removeCallbacksAndMessages(null)
        // shutdownNow also interrupts a fetch that is in progress.
        metadataExecutor.shutdownNow()
        // Guarded because future is lateinit; releasing it frees the controller or cancels a
        // pending build.
        if (::future.isInitialized) MediaController.releaseFuture(future)
        super.onDestroy()
    }
}
