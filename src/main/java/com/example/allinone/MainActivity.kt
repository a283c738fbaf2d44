/*
 * Hosts the web player in a WebView that reaches native code through the "Android" bridge, and
 * plays downloaded audio with a native MediaPlayer. onCreate must run before the getters are used,
 * since it creates the DownloadManager. At most one player is held, because each new track and
 * onDestroy release the old one first.
 */
package com.example.allinone

import android.app.Activity
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Bundle
import com.example.allinone.ui.main.BackgroundWebView
import com.example.allinone.ui.main.DownloadManager
import com.example.allinone.ui.main.WebAppInterface

class MainActivity : Activity() {
    private lateinit var downloadManager: DownloadManager
    private var mediaPlayer: MediaPlayer? = null
    private var currentVideoId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When no server_url is stored, the built-in URL is used. This one URL is both the page
        // that loads and the base for every download.
        val serverUrl = getSharedPreferences("settings", MODE_PRIVATE).getString("server_url", "https://webplayer.example")!!
        downloadManager = DownloadManager(this, serverUrl)
        val webView = BackgroundWebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(WebAppInterface(this, webView), "Android")
        setContentView(webView)
        webView.loadUrl(serverUrl)
    }

    override fun onDestroy() {
        stopNativeOfflineAudio()
        super.onDestroy()
    }

    fun getDownloadManager() = downloadManager

    fun getLocalMediaPlayer() = mediaPlayer

    fun getCurrentPlayingVideoId() = currentVideoId

    /**
     * True only when a ConnectivityManager exists and its active network exists and reports
     * connected.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable() = getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    fun playNativeOfflineTrack(videoId: String, title: String, artist: String): Boolean {
        if (!downloadManager.isDownloaded(videoId)) return false
        // Releases any earlier player before the synchronous prepare below, so the previous track
        // stops and its player is freed.
        stopNativeOfflineAudio()
        mediaPlayer = MediaPlayer().apply {
            setDataSource(downloadManager.getTrackFile(videoId).path)
            prepare()
            start()
        }
        currentVideoId = videoId
        return true
    }

    fun stopNativeOfflineAudio() {
        mediaPlayer?.run { stop(); release() }
        mediaPlayer = null
        currentVideoId = null
    }
}
