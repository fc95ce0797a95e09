/*
 * Key listener for the wiki preview. On the press of the back key, it steps back in the WebView's
 * history when there is an earlier page and consumes the event.
 */
package app.ui

import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.valnenor.android.R

class WikiKeyListener(
    private val wikiFragment: WikiPreviewFragment
): View.OnKeyListener {

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if(event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK && wikiFragment.requireView().findViewById<WebView>(R.id.preview_wiki_webview).canGoBack()) {
                wikiFragment.requireView().findViewById<WebView>(R.id.preview_wiki_webview).goBack()
                return true
            }
        }
        // Key releases, other keys and the first page in history return false, so the normal back
        // handling runs.
        return false
    }
}
