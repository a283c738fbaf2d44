/*
 * Runs MainActivity under Robolectric against a local HTTP server. The tests drive the
 * WebAppInterface bridge as the page would, then check started intents, evaluated JavaScript,
 * stored files and playback state. Each test gets a fresh server and activity from start, which
 * saves the server address in preferences before the activity is built so that downloads reach it.
 * The download helper makes asynchronous downloads predictable by idling the main looper until the
 * completion event appears in the evaluated JavaScript.
 */
package com.example.allinone

import android.net.ConnectivityManager
import android.os.Looper
import com.example.allinone.ui.main.BackgroundWebView
import com.example.allinone.ui.main.WebAppInterface
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port, which is read back later from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var activity: MainActivity
    private lateinit var webView: BackgroundWebView
    private lateinit var bridge: WebAppInterface

    @Before
    fun start() {
        // Contexts match by path prefix, so /audio/t1 and /audio/t2 each get 3000 zero bytes,
        // while /audio/missing falls through to a 404.
        server.createContext("/audio/t") { it.sendResponseHeaders(200, 3000); it.responseBody.use { body -> body.write(ByteArray(3000)) } }
        server.start()
        // commit writes synchronously, so onCreate reads this URL instead of the default.
        app.getSharedPreferences("settings", 0).edit().putString("server_url", "http://127.0.0.1:${server.address.port}").commit()
        val intent = app.packageManager.getLaunchIntentForPackage("com.example.allinone")!!
        // Confirms that the launch intent targets MainActivity before the activity is built with
        // it.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        webView = shadowOf(activity).contentView as BackgroundWebView
        bridge = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
    }

    @After
    fun stop() = server.stop(0)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun lastJs() = shadowOf(webView).lastEvaluatedJavascript ?: ""

    private fun download(videoId: String) {
        bridge.downloadTrack(videoId, "Title", "Artist", "i-$videoId")
        // Polls up to 500 times, about 10 ms apart, and each idle runs the JavaScript evaluations
        // posted so far. On timeout it returns silently, so the assertions that follow fail
        // instead.
        repeat(500) {
            idle()
            if (lastJs().contains("complete', { detail: { videoId: \"$videoId\"")) return
            Thread.sleep(10)
        }
    }

    @Test
    fun startsPortalWithBridge() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("http://127.0.0.1:${server.address.port}", shadowOf(webView).lastLoadedUrl)
        assertTrue(bridge.isNativeApp())
    }

    @Test
    fun openYouTubeUsesYouTubeApp() {
        bridge.openYouTube("https://youtu.be/abc")
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.google.android.youtube", intent.`package`)
        assertEquals("https://youtu.be/abc", intent.dataString)
    }

    @Test
    fun downloadsListsAndDeletesTracks() {
        assertFalse(bridge.isTrackDownloaded("t1"))
        download("t1")
        assertTrue(lastJs().contains("success: true"))
        download("t2")
        val tracks = bridge.getDownloadedTracks()
        assertEquals(2, JSONArray(tracks).length())
        assertTrue(tracks.contains("""{"videoId":"t2","title":"Title","artist":"Artist","thumbnail":"i-t2"}"""))
        assertTrue(bridge.isTrackDownloaded("t1"))
        // Two 3000-byte tracks total 6000 bytes, and 6000 / 1024 is about 5.86, which prints as
        // 5.9 KB.
        assertEquals("5.9 KB", bridge.getStorageUsage())
        assertTrue(bridge.deleteDownloadedTrack("t1"))
        assertFalse(bridge.deleteDownloadedTrack("t1"))
        assertFalse(bridge.isTrackDownloaded("t1"))
    }

    @Test
    fun failedDownloadKeepsNothing() {
        download("missing")
        // The server's 404 reaches this message through the check in startDownload. The cleanup
        // leaves no files behind, hence the empty list and 0 B.
        assertTrue(lastJs().contains("success: false, message: \"Download failed: HTTP 404\""))
        assertEquals("[]", bridge.getDownloadedTracks())
        assertEquals("0 B", bridge.getStorageUsage())
    }

    @Test
    fun formatSizeSteps() {
        val sizes = listOf(1023L, 1536L, 2L shl 20, 3L shl 30).map(activity.getDownloadManager()::formatSize)
        assertEquals(listOf("1023 B", "1.5 KB", "2.0 MB", "3.0 GB"), sizes)
    }

    @Test
    fun playsDownloadedTrackNatively() {
        assertFalse(bridge.playOfflineAudio("t1", "Title", "Artist"))
        download("t1")
        val source = DataSource.toDataSource(activity.getDownloadManager().getTrackFile("t1").path)
        // Registers a 60000 ms duration for the downloaded file's path, so the shadow player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(60000, 0))
        assertTrue(bridge.playOfflineAudio("t1", "Title", "Artist"))
        bridge.pauseOfflineAudio()
        idle()
        assertTrue(lastJs().contains("isPlaying: false, position: 0, duration: 60000, videoId: \"t1\""))
        bridge.seekOfflineAudio(30000)
        bridge.resumeOfflineAudio()
        idle()
        assertTrue(lastJs().contains("isPlaying: true"))
        assertEquals(30000, bridge.getOfflineAudioPosition())
        assertTrue(bridge.isOfflineAudioPlaying())
        bridge.stopOfflineAudio()
        assertFalse(bridge.isOfflineAudioPlaying())
    }

    @Test
    fun tryReconnectReloadsOnlineAndWarnsOffline() {
        bridge.tryReconnect()
        idle()
        // This reload is expected to load the built-in default URL, not the local server address
        // loaded at start.
        assertEquals("https://webplayer.example", shadowOf(webView).lastLoadedUrl)
        // With the active network removed, the second call is expected to produce a showToast call
        // instead of a reload.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        bridge.tryReconnect()
        idle()
        assertTrue(lastJs().startsWith("showToast('Ainda sem"))
    }
}
