/*
 * Saves a downloaded document body into the activity's cache directory, then hands it to a bundled
 * web viewer as a base64 data URL. The file is written on the IO dispatcher, and only after that
 * does the main dispatcher build the data URL, register the bridge on the fragment's WebView and
 * load the viewer page. Any rejected response ends in a snackbar error.
 */
package com.valnenor.android.fragment

import android.util.Base64
import android.webkit.WebView
import app.chat.ui.copyInputStreamToFile
import app.chat.ui.snack
import app.shared.JsBridge
import app.ui.OfficePreviewFragment
import com.valnenor.android.R
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class OfficePreviewDownloadCallback(val fragment: OfficePreviewFragment): Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Since && binds tighter than ||, this rejects a failed response, a present body reporting
        // zero length, or a fragment no longer added.
        if(!response.isSuccessful || response.body() != null && response.body()!!.contentLength()==0L || !fragment.isAdded){
            onFailure(call, Throwable())
        } else {
            val cacheDir = fragment.activity?.cacheDir
            // Slashes are stripped so the path becomes one flat name in the cache, e.g.
            // "docs/a.docx" gives "docsa.docx".
            val outputFile = File(cacheDir, fragment.filePath.replace("/",""))
            CoroutineScope(Dispatchers.IO).launch {
                outputFile.copyInputStreamToFile(response.body()!!.byteStream())
                // Views are touched only on the main thread, and only while the preview is still
                // on screen.
                withContext(Dispatchers.Main) {
                    if (fragment.view == null) return@withContext
                    val webView = fragment.requireView().findViewById<WebView>(R.id.fragment_office_webview)
                    val jsBridge = JsBridge(fragment.context!!,
                        fragment,
                        getDataUrlForFile(outputFile.path, fragment.filePath.substringAfterLast(".")))
                    // The bridge is registered before loadUrl so the viewer page can reach it
                    // under the name "Android".
                    webView.addJavascriptInterface(jsBridge, "Android")
                    fragment.requireView().findViewById<WebView>(R.id.fragment_office_webview).loadUrl("file:///android_asset/viewer/index.html")
                }
            }
        }
    }

    /**
     * Also called from onResponse with a plain Throwable; the snackbar only shows while an
     * activity is attached.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        fragment.activity?.let {
            it.snack(fragment.getString(R.string.file_preview_error))
        }
    }

    // Reads the whole file and returns it as a base64 data URL for the web viewer.
    private fun getDataUrlForFile(filePath: String, fileExtension: String): String {
        val file = File(filePath)
        // The buffer is sized to the file's full length, so readFully fills it completely or
        // throws.
        val bytes = ByteArray(file.length().toInt())
        var errorBase64 = ""
        try {
            val randomAccessFile = RandomAccessFile(file, "r")
            randomAccessFile.readFully(bytes)
        } catch (e: IOException) {
            fragment.activity?.let {
                it.snack(fragment.getString(R.string.file_preview_error))
            }
        }
        val base64 = if (bytes.isEmpty()) errorBase64 else Base64.encodeToString(bytes, Base64.NO_WRAP)
        return StringBuilder("data:")
            .append(fileExtension.toLowerCase())
            .append(";base64,")
            .append(base64)
            .toString()
    }
}
