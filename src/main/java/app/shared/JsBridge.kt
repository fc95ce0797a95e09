/*
 * Exposes methods to WebView JavaScript: page script can show a toast, read the content URI given
 * at construction, and pass loaded sheet or slide data on to the OfficeDataListener.
 */
package app.shared

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast
import app.callback.OfficeDataListener

class JsBridge(
    private val context: Context?,
    private val callback: OfficeDataListener,
    private val contentUri: String
    ) {
    @JavascriptInterface
    fun showToast(data: String) {
        Toast.makeText(context, data, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun getContentUri(): String {
        return contentUri
    }

    @JavascriptInterface
    fun setSheetData(encodedSheetData: String) {
        // Sheet entries arrive joined by the "@0@" delimiter
        val sheetData = ArrayList<String>()
        // Input without the delimiter yields one entry, and an empty string yields a single empty
        // entry.
        sheetData.addAll(encodedSheetData.split("@0@"))
        callback.onSheetsLoaded(sheetData)
    }

    @JavascriptInterface
    fun setSlideData(position: Int) {
        callback.onSlidesLoaded(position)
    }
}
