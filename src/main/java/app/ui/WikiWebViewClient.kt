/*
 * Decides where wiki preview links open. URLs that begin with ASNetwork.baseUrl load in the
 * fragment's WebView. Any other URL goes to an ACTION_VIEW intent, which lets another app handle
 * it.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork

class WikiWebViewClient(
    private val wikiFragment: WikiPreviewFragment
): WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A null url fails this check and takes the intent branch.
        if (url?.startsWith(ASNetwork.baseUrl) == true) {
            wikiFragment.requireView().findViewById<WebView>(R.id.preview_wiki_webview).loadUrl(url)
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            wikiFragment.startActivity(intent)
        }
        // Returning true means the WebView never loads a URL on its own; both branches handle it
        // here.
        return true
    }
}
