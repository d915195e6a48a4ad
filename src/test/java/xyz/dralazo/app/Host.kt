package xyz.dralazo.app

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaSessionService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Android's part, done as a device does it, for the app run in Robolectric: an MP3 decoder (one
 * that plays silence), PlaybackService created and bound for the app's MediaController, and
 * MainActivity launched, with the two settings pointed at [stream] and [metadata].
 */
class Host(stream: String, metadata: String) : AutoCloseable {
    val service = run {
        System.setProperty("station.stream", stream)
        System.setProperty("station.metadata", metadata)
        val decoder = "host.mp3.decoder"
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(decoder).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
        ShadowMediaCodec.addDecoder(decoder, ShadowMediaCodec.CodecConfig(16_384, 16_384) { input, output ->
            // One MPEG audio frame in: 1152 samples in MPEG-1, 576 in MPEG-2; 16-bit silence out.
            val header = input.getInt(input.position())
            val samples = if (header and 0x80000 != 0) 1152 else 576
            val channels = if (header shr 6 and 3 == 3) 1 else 2
            input.position(input.limit())
            output.put(ByteArray(samples * channels * 2))
        })
        // A device's AudioTrack holds audio still to sound; Robolectric's sounds it all at once.
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> shadowOf(track).setLatency(1000) }
        Robolectric.buildService(PlaybackService::class.java).create().also {
            val app = RuntimeEnvironment.getApplication()
            val binder = it.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        }
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun text(id: Int) = activity.get().findViewById<TextView>(id).text.toString()

    fun tap(id: Int, millis: Long = 0) {
        activity.get().findViewById<TextView>(id).performClick()
        pass(millis)
    }

    /** Lets time pass on the app's clock while the player's threads and the stand-in run in real time. */
    fun pass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        repeat((millis / 10).toInt()) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    override fun close() {
        activity.destroy()
        service.destroy()
        MediaCodecUtil.clearDecoderInfoCache()
    }
}
