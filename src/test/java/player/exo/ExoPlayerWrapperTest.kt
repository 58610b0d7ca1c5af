/*
 * Runs the ExoPlayer-backed Playback under Robolectric, where the main looper only advances when
 * idled, and records every listener call as a string. Each test loads a temporary file, a
 * classpath resource or a URL on a loopback HTTP server, then idles until an expected event
 * appears and checks events, positions, duration or the requests the server logged.
 */
package player.exo

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import u4.PlaybackListener
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExoPlayerWrapperTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh player, event list and
     * server.
     */
    private val playback = ExoPlayerWrapper.create(RuntimeEnvironment.getApplication())

    /** Every listener call, in order, as "onName" or "onName:arg,arg". */
    private val events = mutableListOf<String>()

    /**
     * The proxy turns each call into a string: onPrepared() gives "onPrepared", and
     * onVideoSize(64, 48) gives "onVideoSize:64,48", because args is null for methods with no
     * parameters.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlaybackListener::class.java)) { _, method, args ->
        events += method.name + (args?.joinToString(",", ":") ?: "")
    } as PlaybackListener

    /**
     * Server handlers run on the server's threads while the test thread reads this list, hence a
     * concurrent list.
     */
    private val requests = CopyOnWriteArrayList<Pair<String, Headers>>()

    /** Serves a WAV at /tone.wav and the test resources, such as /hls/index.m3u8; anything else is 404. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Port 0 lets the system pick a free port, which playUrl reads back from the server
        // address.
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += path to exchange.requestHeaders
            // Paths other than /tone.wav are looked up as absolute classpath resources.
            val body = if (path == "/tone.wav") wav() else ExoPlayerWrapperTest::class.java.getResource(path)?.readBytes()
            // A length of -1 tells the server there is no body, which is the 404 case, where the
            // write below sends nothing.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            Thread.sleep(50) // so that the transfer takes time, which the bandwidth meter needs for a sample
            exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    /** Two seconds of silence as a 16-bit mono PCM WAV at 8 kHz. */
    private fun wav(): ByteArray = ByteBuffer.allocate(32044).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(32036).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(32000).array()

    /**
     * Advances the main looper's virtual clock, running the tasks due within that span, including
     * the player's 500 ms progress polls.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    /** Idles the paused main looper in small steps until [until] holds, for at most 30 s of real time. */
    private fun await(until: () -> Boolean) {
        // The 30 s limit counts real time, not virtual time, since loading happens on background
        // threads.
        val end = System.currentTimeMillis() + 30000
        while (!until()) {
            check(System.currentTimeMillis() < end) { "timed out: ${events.distinct()}" }
            // Virtual time moves only here; the short real sleep lets loader and server threads
            // make progress between steps.
            idle(10)
            Thread.sleep(2)
        }
    }

    /**
     * Matches by prefix, so "onError:X," waits for that code whatever the message is.
     */
    private fun await(event: String) = await { events.any { it.startsWith(event) } }

    private fun positions() = events.filter { it.startsWith("onPosition:") }.map { it.substringAfter(':').toLong() }

    private fun load(path: String, position: Long = 0, speed: Float = 1f) {
        playback.setListener(listener)
        playback.loadFile(path, position, speed)
        playback.prepare()
    }

    /**
     * Loading at 1.5x also shows that the speed given at load time is kept.
     */
    private fun loadTone(position: Long) {
        // The file name holds a space and a '#', so loadFile gets such a raw path.
        load(folder.newFile("tone #1.wav").apply { writeBytes(wav()) }.path, position, 1.5f)
        await("onPrepared")
    }

    private fun playUrl(path: String, headers: Map<String, String> = emptyMap()) {
        playback.setListener(listener)
        playback.loadUrl("http://127.0.0.1:${server.address.port}$path", 0, headers, 1f)
        playback.prepare()
        playback.play()
    }

    @Test
    fun playsLocalFileFromPosition() {
        loadTone(500)
        assertEquals(2000, playback.getDuration())
        assertEquals(1.5f, playback.getSpeed())
        // Before play the reported position already equals the requested start of 500 ms.
        await { positions().lastOrNull() == 500L }
        playback.play()
        await("onPlayingChanged:true")
        await("onCompleted")
        // Exactly one onPrepared means completion does not prepare the player again.
        assertEquals(1, events.count { it == "onPrepared" })
        assertTrue(events.indexOf("onBuffering") < events.indexOf("onBufferingEnded"))
    }

    @Test
    fun transportAndLoop() {
        loadTone(0)
        playback.play()
        await("onPlayingChanged:true")
        playback.pause()
        await("onPlayingChanged:false")
        playback.seekTo(1500)
        await { positions().lastOrNull() == 1500L }

        playback.setLoop(true)
        playback.play()
        // With looping on, playing from 1500 ms of a 2000 ms tone would end within one poll, so
        // more than ten further polls with no onCompleted show that the loop holds.
        val polls = positions().size
        await { positions().size > polls + 10 }
        assertFalse("onCompleted" in events)
        // Only events after this point count, so the earlier pause's onPlayingChanged:false cannot
        // end the wait.
        val stopped = events.size
        playback.stop()
        await { "onPlayingChanged:false" in events.drop(stopped) }

        playback.setLoop(false)
        // After stop the player is prepared again before it can play, and with looping off it now
        // reaches completion.
        playback.prepare()
        playback.play()
        await("onCompleted")
    }

    @Test
    fun pollsProgressEvery500MsUntilRelease() {
        playback.setListener(listener)
        idle(2000)
        // Polling starts once a listener is set, even with nothing loaded: idling 2000 ms gives
        // polls at 0, 500, 1000, 1500 and 2000, five triples of zero values.
        assertEquals(List(5) { listOf("onPosition:0", "onBufferedPercentage:0", "onBufferedPosition:0") }.flatten(), events)
        playback.release()
        idle(2000)
        // The count stays at 15, so release stops the polling.
        assertEquals(15, events.size)
    }

    @Test
    fun reportsMissingFile() {
        load(folder.root.path + "/missing.wav")
        // The error's code name comes first, then a comma and the message.
        await("onError:ERROR_CODE_IO_FILE_NOT_FOUND,")
    }

    @Test
    fun rendersVideoAtLoadSpeed() {
        // Registers a 64x48 AVC decoder so that video renderer selection finds a codec.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("avc.passthrough").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48))
                    .setProfileLevels(arrayOf())
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .build()
            ).build()
        )
        // The decoder copies each input buffer to the output unchanged.
        ShadowMediaCodec.addDecoder("avc.passthrough", ShadowMediaCodec.CodecConfig(10000, 10000) { i, o -> o.put(i) })
        playback.setSurface(Surface(SurfaceTexture(0)))
        load(javaClass.getResource("/video.mp4")!!.path, 0, 2f)
        playback.play()
        await("onVideoSize:64,48")
        await("onCompleted")
        // With video alone the clock follows the speed: at 2x a 500 ms poll sees about 1000 ms pass.
        val playing = positions().takeLast(3)
        // Three samples span two polls, so halving gives the advance per poll, about 1000 at 2x;
        // above 750 rules out 1x, which would give about 500.
        assertTrue(playing.toString(), (playing.last() - playing.first()) / 2 > 750)
    }

    @Test
    fun playsUrlWithPlainHeadersOnly() {
        // The keys differ in case, so credential headers are dropped whatever their case.
        playUrl("/tone.wav", mapOf("X-Token" to "t1", "authorization" to "a", "Cookie" to "c"))
        await("onCompleted")
        assertTrue(requests.isNotEmpty())
        for ((_, headers) in requests) {
            assertEquals(listOf("t1"), headers["X-Token"])
            // Every request, not just the first, carries the plain header and neither credential.
            assertFalse(headers.containsKey("Authorization") || headers.containsKey("Cookie"))
        }
        // A nonzero estimate relies on the server's 50 ms delay before each body.
        assertTrue(events.any { it.startsWith("onBandwidthEstimate:") && !it.endsWith(":0") })
    }

    @Test
    fun playsHlsPlaylist() {
        playUrl("/hls/index.m3u8")
        await("onCompleted")
        // The playlist is fetched first, then the init segment, then both media segments in order.
        assertEquals(listOf("/hls/index.m3u8", "/hls/init.mp4", "/hls/seg0.m4s", "/hls/seg1.m4s"), requests.map { it.first }.distinct())
    }

    @Test
    fun reportsBadHttpStatus() {
        playUrl("/missing.wav")
        // The server's 404 for an unknown path arrives as a bad HTTP status error.
        await("onError:ERROR_CODE_IO_BAD_HTTP_STATUS,")
    }
}
