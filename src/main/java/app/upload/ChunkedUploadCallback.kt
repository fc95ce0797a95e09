/*
 * Retrofit callback that drives a chunked upload one request at a time. Each successful response
 * yields the answered request's offset and last-chunk flag. From these it slices the next
 * 10,000,000-byte range of FileUploader.chunkedFileBytes and uploads it with itself as the
 * callback again. The last chunk or any failure deletes the local file and reports the result.
 */
package app.upload

import app.callback.UploadCallback
import app.callback.ProgressCallback
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class ChunkedUploadCallback(
    val file: File,
    val callback: UploadCallback,
    val destination: String,
    val progressCallback: ProgressCallback?
) : Callback<MetaResponse> {

    override fun onResponse(
        call: Call<MetaResponse>,
        response: Response<MetaResponse>
    ) {
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }

        // The request's third query parameter is read as the last-chunk flag; 1 ends the upload.
        val lastChunk = call.request().url().queryParameterValue(2).toInt()
        if (lastChunk == 1) {
            file.delete()
            callback.onUploadFinished(true)
            return
        }

        // For a 25,000,000-byte file, offset 0 gives startPos 10,000,000 and to 20,000,000, so the
        // flag is 0. The next round gives 20,000,000 to 30,000,000, which reaches the file length.
        val startPos = call.request().url().queryParameterValue(1).toInt() + 10000000
        val to = startPos + 10000000
        val complete = to >= file.length()
        val endPos = if (complete) {
            // The last slice is cut off at the array size, since copyOfRange rejects an end beyond
            // it.
            FileUploader.chunkedFileBytes.size
        } else {
            to
        }

        ASNetwork.upload(
            destination,
            file.name,
            FileUploader.chunkedFileBytes.copyOfRange(startPos, endPos),
            file.length(), startPos.toLong(),
            startPos, if (complete) 1 else 0,
            progressCallback, this
        )
    }

    override fun onFailure(
        call: Call<MetaResponse>,
        throwable: Throwable
    ) {
        file.delete()
        callback.onUploadFinished(false)
    }
}
