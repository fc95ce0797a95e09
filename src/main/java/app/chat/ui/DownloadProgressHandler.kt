package app.chat.ui

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import app.callback.ProgressCallback
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DownloadProgressHandler(private val activity: Activity): ProgressCallback {
    /**
     * The body touches views, so it always runs on the UI thread.
     */
    override fun onProgress(bytesDone: Long, totalBytes: Long, finished: Boolean) = activity.runOnUiThread {
        if (finished) {
            // Start the next file of the queue, or finish when the last one is done
            if (AppState.pendingCount < AppState.uploadQueue.size - 1) {
                AppState.pendingCount += 1
                val file = AppState.uploadQueue[AppState.pendingCount]

                activity.updateDownloadTransfer(true)

                // Passing this handler again chains progress and completion to the next file.
                ASNetwork.downloadFileWithProgress(file.path!!, this@DownloadProgressHandler, object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // When isSuccessful is false or the body is empty, it goes to the failure
                        // path with a new Throwable.
                        if (response.isSuccessful && response.body()?.contentLength() != 0L) {
                            FileUtils.saveFile(file, response.body()!!.byteStream())
                        } else {
                            onFailure(call, Throwable())
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        // A failure drops the remaining download queue, not the uploads, and
                        // resets the position for the next batch.
                        AppState.uploadQueue.clear()
                        AppState.pendingCount = 0

                        activity.hideTransfer()
                        activity.snack(activity.getString(R.string.download_file_error))
                    }
                })
            } else {
                activity.finishTransfer(true)
            }
        } else {
            // totalBytes must be non-zero. Multiplying first keeps the percentage from truncating: 512
            // of 2048 gives 25.
            activity.findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar).progress = (100 * bytesDone / totalBytes).toInt()
            activity.findViewById<TextView>(R.id.transfer_snackbar_progress).text = "${(100 * bytesDone / totalBytes).toInt()}%"
        }
    }
}
