/*
 * Starts uploads. Files up to 10,000,000 bytes are sent in one request handled by
 * FileUploadCallback. Larger files are read whole into chunkedFileBytes. Their first chunk is sent
 * at offset 0, and ChunkedUploadCallback sends the rest.
 */
package app.upload

import app.callback.UploadCallback
import app.callback.ProgressCallback
import com.valnenor.android.network.ASNetwork
import java.io.File

object FileUploader {
    /**
     * Set only on the chunked path and read by ChunkedUploadCallback to slice later chunks, so it
     * holds the latest large file.
     */
    lateinit var chunkedFileBytes: ByteArray

    fun uploadFile(
        file: File, destination: String,
        progressCallback: ProgressCallback?,
        callback: UploadCallback
    ) {
        // Files larger than 10,000,000 bytes are sent in chunks of that size
        if (file.length() > 10000000) {
            chunkedFileBytes = file.readBytes()

            val endPos = 10000000
            val startBytes = chunkedFileBytes.copyOfRange(0, endPos)

            ASNetwork.upload(
                destination, file.name, startBytes,
                file.length(), 0, 0, 0, progressCallback,
                ChunkedUploadCallback(file, callback, destination, progressCallback)
            )
        } else {
            // Passes null where the chunked path passes 0 for offset and flag.
            ASNetwork.upload(
                destination, file.name,
                file.readBytes(), file.length(), 0, null, null,
                progressCallback, FileUploadCallback(file, callback)
            )
        }

    }

}
