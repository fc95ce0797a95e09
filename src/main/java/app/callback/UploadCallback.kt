/*
 * Receives an upload's outcome: true on success, false on failure.
 */
package app.callback

interface UploadCallback {
    fun onUploadFinished(success: Boolean)
}
