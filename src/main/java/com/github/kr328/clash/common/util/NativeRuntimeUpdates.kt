/*
 * A patch downloaded by downloadAndApply lands at the stored path, and only loadFwq reads it. A
 * new patch therefore never replaces the engine already loaded in the running process, which is
 * why the returned message asks for a restart. Progress is reported in the order PREPARING, then
 * DOWNLOADING once per chunk, then VERIFYING.
 */
package com.github.kr328.clash.common.util

import android.app.Application
import android.content.Context
import com.github.kr328.clash.core.fwq.LocalCapability
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Loads the native engine, preferring a runtime patch stored in the app's files, and downloads,
 * verifies and stores such patches.
 */
object NativeRuntimeUpdates {
    data class UpdateOffer(val address: String, val sha256: String)

    enum class DownloadPhase { PREPARING, DOWNLOADING, VERIFYING }

    data class DownloadProgress(val phase: DownloadPhase, val downloadedBytes: Long, val totalBytes: Long)

    private fun storedBlob(context: Context) = File(context.filesDir, "fwq/runtime/libfwq.so")

    /**
     * If a regular file exists at the stored path it wins. Otherwise the library packaged with the
     * app is loaded by name.
     */
    fun loadFwq(application: Application) {
        val blob = storedBlob(application)
        if (blob.isFile) System.load(blob.absolutePath) else System.loadLibrary("fwq")
    }

    /**
     * Returns a user-facing message on success and throws IOException for a non-200 status or a
     * digest mismatch.
     */
    fun downloadAndApply(context: Context, offer: UpdateOffer, onProgress: (DownloadProgress) -> Unit): String {
        onProgress(DownloadProgress(DownloadPhase.PREPARING, 0, 0))
        val connection = URL(offer.address).openConnection() as HttpURLConnection
        try {
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) throw IOException("Runtime patch HTTP status $status")
            // An unknown length (-1) becomes 0, so a totalBytes of 0 means the size is unknown
            // rather than an empty file.
            val total = connection.contentLengthLong.coerceAtLeast(0)
            // The temp file is renamed over the stored blob only when its digest matches the offer.
            LocalCapability.atomicWritePersonalProfile(storedBlob(context)) { output ->
                val digest = MessageDigest.getInstance("SHA-256")
                // The body is read in 16 KiB chunks. Each chunk is written and hashed before
                // progress is reported, so downloadedBytes always equals the bytes already
                // written.
                val buffer = ByteArray(16 * 1024)
                var downloaded = 0L
                connection.inputStream.use { input ->
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        downloaded += count
                        onProgress(DownloadProgress(DownloadPhase.DOWNLOADING, downloaded, total))
                    }
                }
                onProgress(DownloadProgress(DownloadPhase.VERIFYING, downloaded, total))
                // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
                // The comparison ignores case, so an uppercase digest in the offer also matches.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(offer.sha256, ignoreCase = true)) throw IOException("Runtime patch digest mismatch")
            }
        } finally {
            // Runs on success and on every thrown error alike.
            connection.disconnect()
        }
        return "配置补丁已更新，重启应用后生效"
    }
}
