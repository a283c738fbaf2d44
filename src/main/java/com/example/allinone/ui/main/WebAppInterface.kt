/*
 * Exposes methods to JavaScript running in the given WebView, handing downloads to the activity's
 * download manager and offline playback to its local media player. Results reach the page either
 * as direct return values or as window CustomEvents sent through evaluateJavascript on the UI
 * thread. JavaScript-interface calls arrive on a background thread, so the methods that touch
 * views or the player post their work to runOnUiThread. The position, duration and playing getters
 * read the player directly from the calling thread.
 */
package com.example.allinone.ui.main

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.example.allinone.MainActivity
import org.json.JSONException
import org.json.JSONObject

class WebAppInterface(
    private val activity: MainActivity,
    private val webView: WebView
) {
    @JavascriptInterface
    fun openYouTube(url: String) {
        activity.runOnUiThread {
            try {
                val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Pinning the package sends the URL to the YouTube app. If that app is not
                // installed, startActivity throws ActivityNotFoundException, and the catch retries
                // without a package so any handler, such as a browser, can open it; a second
                // failure is dropped.
                deepLinkIntent.setPackage("com.google.android.youtube")
                deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(deepLinkIntent)
            } catch (e: Exception) {
                try {
                    val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(fallbackIntent)
                } catch (ex: Exception) {
                    // Ignore
                }
            }
        }
    }

    @JavascriptInterface
    fun downloadTrack(videoId: String, title: String, artist: String, thumbnail: String) {
        // The manager's callbacks are not assumed to run on the main thread, so each one switches
        // to the UI thread before calling evaluateJavascript. The videoId is JSON-quoted into a
        // string literal, while progress is interpolated as-is.
        activity.getDownloadManager().startDownload(videoId, title, artist, thumbnail, { progress ->
            activity.runOnUiThread {
                val js = "window.dispatchEvent(new CustomEvent('aibeat_download_progress', { detail: { videoId: ${JSONObject.quote(videoId)}, progress: $progress } }));"
                webView.evaluateJavascript(js, null)
            }
        }, { success, message ->
            activity.runOnUiThread {
                val escapedMsg = JSONObject.quote(message)
                // The message is quoted the same way, so quotes or newlines in it stay inside the
                // string literal.
                val js = "window.dispatchEvent(new CustomEvent('aibeat_download_complete', { detail: { videoId: ${JSONObject.quote(videoId)}, success: $success, message: $escapedMsg } }));"
                webView.evaluateJavascript(js, null)
            }
        })
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getDownloadedTracks(): String {
        // Returns the manager's JSON text synchronously, and the page has to parse it itself.
        return activity.getDownloadManager().getDownloadedTracksJson()
    }

    @JavascriptInterface
    fun isTrackDownloaded(videoId: String): Boolean {
        return activity.getDownloadManager().isDownloaded(videoId)
    }

    @JavascriptInterface
    fun deleteDownloadedTrack(videoId: String): Boolean {
        return activity.getDownloadManager().deleteTrack(videoId)
    }

    @JavascriptInterface
    fun getStorageUsage(): String {
        // Reads the total bytes used and formats them into a display string.
        return activity.getDownloadManager().formatSize(activity.getDownloadManager().getTotalSpaceUsed())
    }

    @JavascriptInterface
    fun playOfflineAudio(videoId: String, title: String, artist: String): Boolean {
        // Returns whatever the activity reports about starting native playback.
        return activity.playNativeOfflineTrack(videoId, title, artist)
    }

    @JavascriptInterface
    fun pauseOfflineAudio() {
        activity.runOnUiThread {
            val player = activity.getLocalMediaPlayer()
            // This guard turns pause into a no-op when no player exists or it is already paused,
            // so no state event is sent in that case.
            if (player != null && player.isPlaying) {
                player.pause()
                notifyOfflineAudioState(false)
            }
        }
    }

    @JavascriptInterface
    fun resumeOfflineAudio() {
        activity.runOnUiThread {
            val player = activity.getLocalMediaPlayer()
            // This mirrors pauseOfflineAudio: the player only starts, and the event only fires,
            // when a player exists and is not playing.
            if (player != null && !player.isPlaying) {
                player.start()
                notifyOfflineAudioState(true)
            }
        }
    }

    @JavascriptInterface
    fun seekOfflineAudio(positionMs: Int) {
        activity.runOnUiThread {
            val player = activity.getLocalMediaPlayer()
            if (player != null) {
                // No state event follows a seek, so the page must poll getOfflineAudioPosition to
                // see the new position.
                player.seekTo(positionMs)
            }
        }
    }

    @JavascriptInterface
    fun getOfflineAudioPosition(): Int {
        val player = activity.getLocalMediaPlayer()
        // Returns 0 when no player exists.
        return player?.currentPosition ?: 0
    }

    @JavascriptInterface
    fun getOfflineAudioDuration(): Int {
        val player = activity.getLocalMediaPlayer()
        return player?.duration ?: 0
    }

    @JavascriptInterface
    fun isOfflineAudioPlaying(): Boolean {
        val player = activity.getLocalMediaPlayer()
        return player != null && player.isPlaying
    }

    @JavascriptInterface
    fun stopOfflineAudio() {
        activity.stopNativeOfflineAudio()
    }

    @JavascriptInterface
    fun tryReconnect() {
        activity.runOnUiThread {
            // The offline player is stopped before the reload so native audio does not keep
            // playing under the freshly loaded page.
            if (activity.isNetworkAvailable()) {
                // Network restored, kill local offline player and reload portal
                activity.stopNativeOfflineAudio()
                webView.loadUrl("https://webplayer.example")
            } else {
                webView.evaluateJavascript("showToast('Ainda sem conexÃ£o. Suas mÃºsicas baixadas continuam tocando offline!');", null)
            }
        }
    }

    /**
     * Reads position and duration after the pause or start has taken effect. The videoId falls
     * back to an empty string when nothing is playing, and both callers run this on the UI thread.
     */
    private fun notifyOfflineAudioState(isPlaying: Boolean) {
        val player = activity.getLocalMediaPlayer()
        val pos = player?.currentPosition ?: 0
        val dur = player?.duration ?: 0
        val activeVid = activity.getCurrentPlayingVideoId() ?: ""
        val js = "window.dispatchEvent(new CustomEvent('aibeat_native_audio_state', { detail: { isPlaying: $isPlaying, position: $pos, duration: $dur, videoId: ${JSONObject.quote(activeVid)} } }));"
        webView.evaluateJavascript(js, null)
    }

    @JavascriptInterface
    fun isNativeApp(): Boolean {
        // Always true, so page scripts can tell they are running inside this app.
        return true
    }
}
