/*
 * Adapts one ExoPlayer instance to the Playback interface and forwards its events to a single
 * PlaybackListener. Loading a file or URL stores a start position and speed, resets the player and
 * sets a new media source, after which prepare makes it load. The first time the player becomes
 * ready after a load, the stored position and speed are applied and onPrepared fires. Setting a
 * listener starts a handler loop that re-posts this object every 500 ms to report position and
 * buffering, and release clears the handler and listener so that loop no longer reports or
 * re-posts.
 */
package player.exo

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import u4.HeaderRules
import u4.Playback
import u4.PlaybackListener
import java.io.File

class ExoPlayerWrapper(private val context: Context) : Player.Listener, Playback, Runnable {

    companion object {
        fun create(context: Context): Playback {
            return ExoPlayerWrapper(context)
        }
    }

    /**
     * Min and max buffer are both 600000 ms, so loading continues until about ten minutes are
     * buffered; playback starts or resumes once 1000 ms is buffered.
     */
    private val player = ExoPlayer.Builder(context)
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    600000, //min buffer in ms
                    600000, //max buffer in ms
                    1000, // buffer for playback in ms
                    1000 //buffer for playback after rebuffer in ms
                )
                .build()
        ).build()

    private var listener: PlaybackListener? = null

    private var speed = 1.0f

    /**
     * False from each load until the first STATE_READY, so later ready states after seeks or
     * rebuffering do not seek again or fire onPrepared again.
     */
    private var started = false

    /**
     * Start position in ms, applied once ready; 0 means no seek, so a requested start at 0 is
     * simply left alone.
     */
    private var pendingPosition = 0L

    private var handler: Handler? = null

    init {
        player.addListener(this)

        player.addAnalyticsListener(object : AnalyticsListener {
            @SuppressLint("UnsafeOptInUsageError")
            override fun onBandwidthEstimate(
                eventTime: AnalyticsListener.EventTime,
                totalLoadTimeMs: Int,
                totalBytesLoaded: Long,
                bitrateEstimate: Long
            ) {
                // bits per second to bytes per second
                listener?.onBandwidthEstimate(bitrateEstimate / 8)
            }
        })
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun buildMediaSource(
        uri: Uri,
        factory: DataSource.Factory
    ): MediaSource {
        // Util.inferContentType looks at the URI, so a path ending in .m3u8 is played as HLS;
        // every other type, including DASH, goes through the progressive source.
        return if (Util.inferContentType(uri) == C.CONTENT_TYPE_HLS) {
            HlsMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(uri))
        } else {
            ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(uri))
        }
    }

    private fun onPlaybackReady() {
        if (!started) {
            if (pendingPosition != 0L) {
                player.seekTo(pendingPosition)
                pendingPosition = 0L
            }

            // Loads only store the speed in the field, so it is pushed to the player here.
            setSpeed(speed)

            listener?.onPrepared()
        }
        started = true
    }

    private fun resetPlayer() {
        // Stopping and clearing items drops the previous source before a new one is set.
        player.stop()
        player.clearMediaItems()
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun loadFile(path: String, position: Long, speed: Float) {
        pendingPosition = position
        resetPlayer()
        this.speed = speed
        val factory = FileDataSource.Factory()
        // A plain path may hold '#', '?' or '%', which Uri.parse would read as URI syntax.
        val uri = if (path.startsWith("/")) Uri.fromFile(File(path)) else Uri.parse(path)
        val mediaSource = buildMediaSource(uri, factory)
        // Resetting this lets the next STATE_READY run the one-time setup for the new source.
        started = false
        player.setMediaSource(mediaSource)
    }

    override fun setListener(value: PlaybackListener) {
        listener = value
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one; all polling then runs on that thread.
        handler = Handler()
        handler?.post(this)
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun loadUrl(
        url: String,
        position: Long,
        headers: Map<String, String>,
        speed: Float
    ) {
        pendingPosition = position
        resetPlayer()
        val headersConfig =
            headers.filterNot {
                HeaderRules.isSensitive(it.key)
            }
        this.speed = speed
        // DefaultDataSource serves local, asset and content URIs itself and hands http(s) to the
        // wrapped HTTP factory.
        val factory = DefaultDataSource.Factory(
            context,
            DefaultHttpDataSource.Factory().setDefaultRequestProperties(headersConfig)
        )
        val uri = Uri.parse(url)
        val mediaSource = buildMediaSource(uri, factory)
        started = false
        player.setMediaSource(mediaSource)
    }

    override fun getDuration(): Long {
        return player.duration
    }

    override fun getSpeed(): Float {
        return speed
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        listener?.onPlayingChanged(player.isPlaying)
    }

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> {
                listener?.onBuffering()
                listener?.onBufferedPercentage(player.bufferedPercentage)
                listener?.onBufferedPosition(player.bufferedPosition)
            }
            Player.STATE_ENDED -> {
                listener?.onCompleted()
            }
            Player.STATE_READY -> {
                onPlaybackReady()
            }
        }
        // Fires for every non-buffering state, IDLE included, so listeners can get it without a
        // preceding onBuffering.
        if (state != Player.STATE_BUFFERING) {
            listener?.onBufferingEnded()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // message is nullable, and toString turns a null into the text "null".
        listener?.onError(error.errorCodeName, error.message.toString())
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        listener?.onVideoSize(videoSize.width, videoSize.height)
    }

    override fun pause() {
        player.pause()
    }

    override fun play() {
        player.play()
    }

    override fun prepare() {
        // Loads without starting playback; play must be called separately.
        player.playWhenReady = false
        player.prepare()
    }

    override fun release() {
        handler = null
        listener = null
        // The surface is detached before the player is released.
        player.clearVideoSurface()
        player.setVideoSurface(null)
        player.stop()
        player.release()
    }

    override fun run() {
        // Reports position and buffered position in ms; the loop re-posts itself only while
        // handler is non-null.
        listener?.onPosition(player.currentPosition)
        listener?.onBufferedPercentage(player.bufferedPercentage)
        listener?.onBufferedPosition(player.bufferedPosition)
        handler?.postDelayed(this, 500)
    }

    override fun seekTo(position: Long) {
        player.seekTo(position)
    }

    override fun setLoop(loop: Boolean) {
        // REPEAT_MODE_ONE repeats the current item without end.
        player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    override fun setSpeed(value: Float) {
        // Kept in the field so getSpeed and the next load reuse it.
        speed = value
        player.setPlaybackSpeed(value)
    }

    override fun setSurface(surface: Surface) {
        player.setVideoSurface(surface)
    }

    override fun stop() {
        player.stop()
    }

}
