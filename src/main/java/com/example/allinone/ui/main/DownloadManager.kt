/*
 * Downloads audio from serverUrl/audio/<id> into app-private storage and keeps a JSON metadata
 * file beside each track. A track counts as downloaded only when its .json file exists.
 * startDownload writes that file after the audio is complete, so playback checks, listing and
 * deletion all depend on it. Each call runs on its own new thread, and both callbacks fire on that
 * thread.
 */
package com.example.allinone.ui.main

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

class DownloadManager(context: Context, private val serverUrl: String) {
    private val dir = File(context.filesDir, "downloads").apply { mkdirs() }

    fun getTrackFile(videoId: String) = File(dir, "$videoId.audio")

    private fun metadataFile(videoId: String) = File(dir, "$videoId.json")

    fun startDownload(
        videoId: String, title: String, artist: String, thumbnail: String,
        onProgress: (Int) -> Unit, onComplete: (Boolean, String) -> Unit
    ) {
        thread {
            try {
                val connection = URL("$serverUrl/audio/$videoId").openConnection() as HttpURLConnection
                check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
                val total = connection.contentLengthLong
                connection.inputStream.use { input -> getTrackFile(videoId).outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var lastPercent = 0
                    var read = input.read(buffer)
                    while (read >= 0) {
                        output.write(buffer, 0, read)
                        done += read
                        // An unknown length (total -1) keeps percent at 0. Otherwise, for example,
                        // 1500 of 3000 bytes gives 50, and onProgress fires only when the value
                        // rises.
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        if (percent > lastPercent) onProgress(percent.also { lastPercent = it })
                        read = input.read(buffer)
                    }
                } }
                val track = JSONObject().put("videoId", videoId).put("title", title)
                    .put("artist", artist).put("thumbnail", thumbnail)
                metadataFile(videoId).writeText(track.toString())
                onComplete(true, "Download complete")
            } catch (e: Exception) {
                // Any failure, including a non-200 status rejected by check, removes the partial
                // audio and any metadata, so nothing half-written counts as downloaded.
                deleteTrack(videoId)
                onComplete(false, "Download failed: ${e.message}")
            }
        }
    }

    /**
     * A missing directory listing becomes an empty list, giving "[]".
     */
    fun getDownloadedTracksJson() =
        JSONArray(dir.listFiles { file -> file.extension == "json" }.orEmpty().map { JSONObject(it.readText()) }).toString()

    fun isDownloaded(videoId: String) = metadataFile(videoId).exists()

    /**
     * Returns whether the track was downloaded before this call, so deleting the same id a second
     * time returns false.
     */
    fun deleteTrack(videoId: String): Boolean {
        val downloaded = isDownloaded(videoId)
        getTrackFile(videoId).delete()
        metadataFile(videoId).delete()
        return downloaded
    }

    /**
     * Counts only .audio files, so metadata files add nothing to the total.
     */
    fun getTotalSpaceUsed() = dir.listFiles { file -> file.extension == "audio" }.orEmpty().sumOf { it.length() }

    fun formatSize(bytes: Long): String = when {
        // Thresholds are powers of 1024. For example, 1536 bytes gives 1.5 KB, and 2 shl 20 bytes
        // gives 2.0 MB.
        bytes < 1024 -> "$bytes B"
        bytes < 1 shl 20 -> "%.1f KB".format(Locale.US, bytes / 1024.0)
        bytes < 1 shl 30 -> "%.1f MB".format(Locale.US, bytes / 1048576.0)
        else -> "%.1f GB".format(Locale.US, bytes / 1073741824.0)
    }
}
