/*
 * Reports transfer progress as bytes done out of a total, plus a finished flag.
 */
package app.callback

interface ProgressCallback {
    fun onProgress(bytesDone: Long, totalBytes: Long, finished: Boolean)
}
