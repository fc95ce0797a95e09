package app.chat.ui

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import app.callback.ProgressCallback
import app.shared.ASGlobal
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import g0.b0_2
import j0.b
import j0.d
import j0.x

class DownloadProgressHandler(private val activity: Activity): ProgressCallback {
    /**
     * The body touches views, so it always runs on the UI thread.
     */
    override fun onProgress(progress: Long, total: Long, done: Boolean) = activity.runOnUiThread {
        if (done) {
            // Start the next file of the queue, or finish when the last one is done
            if (ASGlobal.currentTransferPos < ASGlobal.downloadQueue.size - 1) {
                ASGlobal.currentTransferPos += 1
                val file = ASGlobal.downloadQueue[ASGlobal.currentTransferPos]

                updateDownloadTransfer(activity, true)

                // Passing this handler again chains progress and completion to the next file.
                ASNetwork.downloadFileWithProgress(file.path!!, this@DownloadProgressHandler, object : d<b0_2> {
                    override fun a(call: b<b0_2>, response: x<b0_2>) {
                        // When response.a() is false or the body is empty, it goes to the failure
                        // path with a new Throwable.
                        if (response.a() && response.b?.contentLength() != 0L) {
                            FileUtils.saveToDownloads(file, response.b!!.byteStream())
                        } else {
                            b(call, Throwable())
                        }
                    }

                    override fun b(call: b<b0_2>, t: Throwable) {
                        // A failure drops the whole remaining queue and resets the position for
                        // the next batch.
                        ASGlobal.pendingFiles.clear()
                        ASGlobal.downloadQueue.clear()
                        ASGlobal.currentTransferPos = 0

                        hideTransfer(activity)
                        showSnackbar(activity, activity.getString(R.string.download_file_error))
                    }
                })
            } else {
                finishTransfer(activity, true)
            }
        } else {
            // total must be non-zero. Multiplying first keeps the percentage from truncating: 512
            // of 2048 gives 25.
            activity.findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar).progress = (100 * progress / total).toInt()
            activity.findViewById<TextView>(R.id.transfer_snackbar_progress).text = "${(100 * progress / total).toInt()}%"
        }
    }
}
