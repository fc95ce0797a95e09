/*
 * Retrofit callback for a single-request upload. It deletes the local file in both outcomes and
 * reports true only for a successful response.
 */
package app.upload

import app.callback.UploadCallback
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class FileUploadCallback(
    val file: File,
    val callback: UploadCallback
) : Callback<MetaResponse> {

    override fun onResponse(
        call: Call<MetaResponse>,
        response: Response<MetaResponse>
    ) {
        if (!response.isSuccessful) {
            // Unsuccessful responses go through onFailure, so cleanup and the false result come
            // from one place.
            onFailure(call, Throwable())
            return
        }

        file.delete()
        callback.onUploadFinished(true)
    }

    override fun onFailure(
        call: Call<MetaResponse>,
        throwable: Throwable
    ) {
        file.delete()
        callback.onUploadFinished(false)
    }
}
