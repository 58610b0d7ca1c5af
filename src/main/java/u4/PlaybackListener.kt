/*
 * Receives player events: preparation, play state, buffering start and end, buffered and current
 * positions, completion, errors as a code name with a message, video size and bandwidth.
 */
package u4

interface PlaybackListener {

    fun onPrepared()

    fun onPlayingChanged(isPlaying: Boolean)

    fun onBuffering()

    fun onBufferingEnded()

    fun onBufferedPercentage(percentage: Int)

    fun onBufferedPosition(position: Long)

    fun onPosition(position: Long)

    fun onCompleted()

    fun onError(codeName: String, message: String)

    fun onVideoSize(width: Int, height: Int)

    fun onBandwidthEstimate(bytesPerSecond: Long)
}
