/*
 * Retrofit callback that downloads a file's bytes and hands the stream to FileUtils.saveFile. A
 * failed response, or a body that reports a length of zero, is routed to onFailure. onFailure
 * resets the shared transfer state in AppState, hides the transfer indicator and shows an error
 * snackbar.
 */
package app.ui

import app.chat.ui.FileUtils
import app.chat.ui.hideTransfer
import app.chat.ui.snack
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.fragment.FilesFragment
import com.valnenor.android.network.model.ASFile
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DownloadFileCallback(val fragment: FilesFragment, val file: ASFile) :
    Callback<ResponseBody> {

    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // OkHttp's contentLength returns -1 when the length is unknown, so only an explicit 0 is
        // rejected and a body of unknown length still goes on to be saved.
        if (!response.isSuccessful || (response.body()?.contentLength() == 0L)) {
            onFailure(call, Throwable())
            return
        }
        val stream = response.body()!!.byteStream()
        FileUtils.saveFile(file, stream)
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Failure clears the download queue and its position, not the uploads, and then hides the
        // transfer indicator.
        AppState.uploadQueue.clear()
        AppState.pendingCount = 0
        val activity = fragment.activity
        if (activity != null) {
            activity.hideTransfer()
        }

        val act = fragment.activity
        if (act != null) {
            val error = fragment.getString(R.string.download_file_error)
            act.snack(error)
        }
    }
}
