/*
 * When the web view finishes a page, it shows the fragment's office web view and hides its
 * progress loader; requireView throws if the fragment's view no longer exists.
 */
package app.ui

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.valnenor.android.R

class OfficeWebViewClient(val fragment: OfficePreviewFragment) : WebViewClient() {

    // @override
    override fun onPageFinished(view: WebView?, url: String?) {
        fragment.requireView().findViewById<WebView>(R.id.fragment_office_webview).visibility = View.VISIBLE
        fragment.requireView().findViewById<ProgressBar>(R.id.fragment_office_loader).visibility = View.GONE
        super.onPageFinished(view, url)
    }
}
