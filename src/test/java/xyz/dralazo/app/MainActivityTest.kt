/*
 * Drives the whole app through Host against a StationServer that plays the MP3 files in
 * src/test/station on loopback. Each test reads the status, badge and play button texts after taps
 * and waits. Each test calls open, which stores the Host so the After method closes it before the
 * station. Waits given to tap or pass run in real time, because the player and the server use
 * their own threads.
 */
package xyz.dralazo.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StationServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val station = StationServer(File("src/test/station"))
    private var host: Host? = null

    private fun open(stream: String = station.streamUrl, metadata: String = station.metadataUrl) =
        Host(stream, metadata).also { host = it }

    private fun Host.screen() = listOf(text(R.id.status), text(R.id.liveBadge), text(R.id.play))

    /**
     * Pops the next intent the activity started; the !! fails the test when none was started.
     */
    private fun Host.started() = shadowOf(activity.get()).nextStartedActivity!!

    @After
    fun close() {
        host?.close()
        station.close()
    }

    @Test
    fun opensReadyAndAsksToNotify() {
        val host = open()
        assertEquals(listOf("Ready to play live radio", "READY", "\u25b6  PLAY LIVE RADIO"), host.screen())
        val request = shadowOf(host.activity.get()).lastRequestedPermission
        assertEquals(listOf(1001, Manifest.permission.POST_NOTIFICATIONS), listOf(request.requestCode, request.requestedPermissions.single()))
        // A screen closed before it connects must not throw.
        Robolectric.buildActivity(MainActivity::class.java).create().destroy()
        host.pass(100)
    }

    @Test
    fun linkButtonsOpenTheirPages() {
        val host = open()
        mapOf(
            R.id.site to "", R.id.chat to "chat.html", R.id.schedule to "schedule.html",
            R.id.playlist to "playlist.html", R.id.djInfo to "dj-info.html", R.id.contact to "contact.html"
        ).forEach { (button, page) ->
            host.tap(button)
            val intent = host.started()
            assertEquals(listOf(Intent.ACTION_VIEW, "https://station.example/$page"), listOf(intent.action, intent.dataString))
        }
    }

    @Test
    fun shareOffersTheStationLink() {
        val host = open()
        host.tap(R.id.share)
        val chooser = host.started()
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "text/plain"), listOf(chooser.action, send.action, send.type))
        // Only the ending is checked, so text may come before the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://station.example/"))
    }

    @Test
    fun playGoesLiveAndPauses() {
        val host = open()
        host.tap(R.id.play, 5000)
        val live = listOf("LIVE - Sample Station", "ON AIR", "\u2161  PAUSE RADIO")
        assertEquals(live, host.screen())
        assertTrue(host.service.get().sessions.single().player.isPlaying)
        // The activity is rebuilt while playback continues, and the new screen must show the same
        // live state.
        host.activity.recreate()
        host.pass(100)
        assertEquals(live, host.screen())
        host.tap(R.id.play, 500)
        assertEquals(listOf("Radio paused", "PAUSED", "\u25b6  PLAY LIVE RADIO"), host.screen())
    }

    @Test
    fun playsInTheForegroundWithOneSessionForEveryController() {
        val host = open()
        host.tap(R.id.play, 3000)
        val service = host.service.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // A second controller bound to the same service must find the player already set to play,
        // and the service must still hold one session.
        val second = MediaController.Builder(service, SessionToken(service, ComponentName(service, PlaybackService::class.java))).buildAsync()
        host.pass(100)
        assertTrue(second.get().playWhenReady)
        assertEquals(1, service.sessions.size)
        MediaController.releaseFuture(second)
    }

    @Test
    fun nowPlayingShowsTheTrackOnAirOrTheFallback() {
        // The first Host is closed here because open replaces the stored one, which leaves only
        // the second for the After method.
        open().run { pass(300); assertEquals(station.nowPlaying, text(R.id.nowPlaying)); close() }
        // Nothing is expected to answer on loopback port 1, so the metadata fetch fails and the
        // fallback text shows.
        open(metadata = "http://127.0.0.1:1/").run { pass(300); assertEquals("Live station mix", text(R.id.nowPlaying)) }
    }

    @Test
    fun streamFailureShowsTheErrorUntilTheStreamIsBack() {
        // Binding port 0 and closing at once yields a free port with nothing listening, so play
        // fails; a second StationServer later takes that same port.
        val port = ServerSocket(0).use { it.localPort }
        val host = open(stream = "http://127.0.0.1:$port/stream")
        host.tap(R.id.play, 5000)
        assertEquals(listOf("Can't connect to the radio right now. Try again in a moment.", "OFF AIR", "\u25b6  PLAY LIVE RADIO"), host.screen())
        StationServer(File("src/test/station"), port).use {
            // The retry shows Connecting at once, and live status is expected within five seconds.
            host.tap(R.id.play)
            assertEquals("Connecting to Sample Station...", host.text(R.id.status))
            host.pass(5000)
            assertEquals("LIVE - Sample Station", host.text(R.id.status))
        }
    }
}
