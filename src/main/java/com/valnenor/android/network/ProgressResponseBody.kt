/*
 * Wraps a response body so that reading it reports download progress. Length and type come from
 * the wrapped body. The reading source is built lazily and cached, so every call to source()
 * shares one byte counter.
 */
package com.valnenor.android.network

import app.callback.ProgressCallback
import app.shared.AppState
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.Okio

class ProgressResponseBody(
    val responseBody: ResponseBody?,
    val progressListener: ProgressCallback?
) : ResponseBody() {

    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody?.contentLength() ?: 0
    }

    override fun contentType(): MediaType? {
        return responseBody?.contentType()
    }

    /**
     * The wrapped body must be non-null by the time it is read, because the first call
     * dereferences it with !!.
     */
    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            val sourcePoint = responseBody!!.source()
            bufferedSource = Okio.buffer(source(sourcePoint))
        }
        return bufferedSource!!
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {

            var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                // When syncing, it reports end of stream at once and makes no progress callback,
                // so readers stop as if the download had finished.
                if (AppState.syncing) return -1L
                val bytesRead = super.read(sink, byteCount)
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                // The last flag is true only on the read that hits end of stream. An unknown
                // length shows up as OkHttp's -1.
                progressListener?.onProgress(totalBytesRead, responseBody?.contentLength() ?: 0, bytesRead == -1L)
                return bytesRead
            }
        }
    }
}
