/*
 * Media session service that owns the ExoPlayer for the live stream and hands its session to
 * connecting controllers. The stream item is set and prepared in onCreate, so a controller only
 * needs to call play; the station.stream system property can override the address.
 */
package xyz.dralazo.app

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(System.getProperty("station.stream", "http://203.0.113.10:8010/stream"))
                .setMimeType(MimeTypes.AUDIO_MPEG)
                .setMediaId("sample-station-live")
                .build()
        )
        player.prepare()
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The player is released along with the session because the service created it.
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }
}
