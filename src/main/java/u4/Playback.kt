/*
 * Declares a media player contract: load a file or URL with a start position, a speed and, for
 * URLs, request headers, then prepare, and drive play, pause, seek, stop, looping, speed and the
 * output surface. Events go to the listener that was set.
 */
package u4

import android.view.Surface

interface Playback {

    fun loadFile(path: String, position: Long, speed: Float)

    fun loadUrl(url: String, position: Long, headers: Map<String, String>, speed: Float)

    fun setListener(value: PlaybackListener)

    fun getDuration(): Long

    fun getSpeed(): Float

    fun pause()

    fun play()

    fun prepare()

    fun release()

    fun seekTo(position: Long)

    fun setLoop(loop: Boolean)

    fun setSpeed(value: Float)

    fun setSurface(surface: Surface)

    fun stop()
}
