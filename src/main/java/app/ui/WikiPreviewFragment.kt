/*
 * Preview screen for a wiki page that slides in from the bottom. onCreate reads the text, file
 * path and wiki root from the arguments. onViewCreated titles the screen with the file name and
 * hooks the close button, WebView client and key listener to this fragment. It then asks the
 * server for a preview through WikiPreviewCallback.
 */
package app.ui

import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork

class WikiPreviewFragment() : Fragment() {
    lateinit var text: String
    lateinit var path: String
    lateinit var wikiRoot: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Slide(Gravity.BOTTOM)
        // Missing arguments fall back to empty strings, so all three lateinit fields are set
        // before the view is created.
        text = arguments?.getString("TEXT_EXTRA") ?: ""
        path = arguments?.getString("FILE_PATH_EXTRA") ?: ""
        wikiRoot = arguments?.getString("WIKI_ROOT_EXTRA") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_wiki_preview, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val label = requireView().findViewById<TextView>(R.id.wiki_preview_title)
        // Only the last path segment is shown; for example, "docs/setup.md" yields the preview
        // label followed by "setup.md".
        label.text = "${getString(R.string.preview_label)} ${path.substringAfterLast("/")}"

        val closeButton = requireView().findViewById<ImageView>(R.id.wiki_preview_close_button)
        closeButton.setOnClickListener(WikiPreviewBackClickListener(this))

        val webView = requireView().findViewById<WebView>(R.id.preview_wiki_webview)
        // Every request from this WebView carries the fixed user agent "Android".
        webView.settings.userAgentString = "Android"
        webView.webViewClient = WikiWebViewClient(this)
        webView.setOnKeyListener(WikiKeyListener(this))

        // The request starts only after the WebView's client and key listener are in place.
        ASNetwork.wikiPreview(path, text, WikiPreviewCallback(this))
    }
}
