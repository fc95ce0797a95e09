/*
 * Streams an in-memory byte array as an upload body in 8 KB chunks and reports progress after each
 * chunk. Progress is counted from a caller-supplied starting offset against fileSize, so it can
 * track a whole file while this body holds only part of it.
 */
package com.valnenor.android.network

import app.callback.ProgressCallback
import app.shared.AppState
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.ByteArrayInputStream
import java.io.InputStream

class ProgressRequestBody(
    val fileBytes: ByteArray,
    var totalUploadedSize: Long,
    val fileSize: Long,
    val progressListener: ProgressCallback?
) : RequestBody() {

    override fun contentLength(): Long {
        return fileBytes.size.toLong()
    }

    override fun contentType(): MediaType? {
        return null
    }

    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE) // 8Kb
        val inputStream: InputStream = ByteArrayInputStream(fileBytes)
        inputStream.use { inputStream ->
            var read: Int
            while (inputStream.read(buffer).also { read = it } != -1) {
                // Stops writing as soon as AppState.syncing is set, which leaves the body shorter
                // than contentLength().
                if (AppState.syncing) break
                sink.write(buffer, 0, read)
                totalUploadedSize += if (read != -1) read else 0
                // For example, with fileSize 20000, a starting offset of 16384 and a final read of
                // 3616, the total reaches 20000 and the chunk is flagged as last.
                val isLastStream = totalUploadedSize >= fileSize
                progressListener?.onProgress(totalUploadedSize, fileSize, isLastStream)
            }
        }
    }
}
