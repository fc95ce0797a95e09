/*
 * Shows a downloaded office document in a WebView and lets the user page through its slides or
 * sheets with two floating buttons. onViewCreated sets the title, configures the WebView with
 * OfficeWebViewClient and starts the download through ASNetwork with a callback holding this
 * fragment. The OfficeDataListener handlers wire the buttons to the page's goToPage script. Slides
 * track their position in pageNumber and sheets in pageIndex, and a click hides a button once the
 * matching end is reached.
 */
package app.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.callback.OfficeDataListener
import com.valnenor.android.R
import com.valnenor.android.fragment.OfficePreviewDownloadCallback
import com.valnenor.android.network.ASNetwork
import com.google.android.material.floatingactionbutton.FloatingActionButton

class OfficePreviewFragment : Fragment(), OfficeDataListener {

    lateinit var filePath: String
    var pageNumber: Int = 0
    var pageIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Slide(Gravity.BOTTOM)

        // Falls back to an empty path when the argument is missing, so the lateinit field is
        // always set.
        filePath = arguments?.getString("FILE_PATH_EXTRA") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_office_preview, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.office_back_button).setOnClickListener(BackClickListener(this@OfficePreviewFragment))
        // The title is the last path segment, e.g. "docs/report.pptx" gives "report.pptx"; a path
        // without a slash is shown whole.
        view.findViewById<TextView>(R.id.office_title).text = filePath.substringAfterLast("/")

        view.findViewById<WebView>(R.id.fragment_office_webview).apply {

            // JavaScript is needed for the goToPage calls. Pages loaded from file URLs cannot read
            // other origins, and pinch zoom works without on-screen zoom buttons.
            settings.apply {
                javaScriptEnabled = true
                allowUniversalAccessFromFileURLs = false
                builtInZoomControls = true
                displayZoomControls = false
            }

            webViewClient = OfficeWebViewClient(this@OfficePreviewFragment)

            webChromeClient = WebChromeClient()
        }

        ASNetwork.downloadFile(filePath, OfficePreviewDownloadCallback(this@OfficePreviewFragment))
    }

    override fun onSlidesLoaded(slideCount: Int) {
        // A count of zero leaves both buttons without listeners; the right button is shown only
        // when a next slide exists.
        if (slideCount > 0) {
            activity?.runOnUiThread {
                if (slideCount > 1) {
                    requireView().findViewById<FloatingActionButton>(R.id.fragment_office_right).show()
                }
            }

            requireView().findViewById<FloatingActionButton>(R.id.fragment_office_right).apply {
                setOnClickListener {
                    requireView().findViewById<FloatingActionButton>(R.id.fragment_office_left).show()
                    // Slide positions go to goToPage unchanged. With 3 slides, two clicks from 0
                    // reach 2, which equals slideCount - 1, so the right button hides.
                    pageNumber++
                    requireView().findViewById<WebView>(R.id.fragment_office_webview).evaluateJavascript("javascript:goToPage($pageNumber);", null)
                    if (pageNumber == slideCount - 1) {
                        hide()
                    }
                }
            }

            requireView().findViewById<FloatingActionButton>(R.id.fragment_office_left).apply {
                setOnClickListener {
                    requireView().findViewById<FloatingActionButton>(R.id.fragment_office_right).show()
                    // Returning to slide 0 hides the left button; the right button is shown again
                    // first so forward paging stays possible.
                    pageNumber--
                    requireView().findViewById<WebView>(R.id.fragment_office_webview).evaluateJavascript("javascript:goToPage($pageNumber);", null)
                    if (pageNumber == 0) {
                        hide()
                    }
                }
            }
        }
    }

    override fun onSheetsLoaded(sheetNames: MutableList<String>) {
        if (sheetNames.isNotEmpty()) {
            activity?.runOnUiThread {
                // The right button appears only if a second sheet exists and has a non-empty name.
                if (sheetNames.size > 1 && sheetNames[1].isNotEmpty()) {
                    requireView().findViewById<FloatingActionButton>(R.id.fragment_office_right).show()
                }
            }

            requireView().findViewById<FloatingActionButton>(R.id.fragment_office_right).apply {
                setOnClickListener {
                    requireView().findViewById<FloatingActionButton>(R.id.fragment_office_left).show()
                    // pageIndex is zero-based, but goToPage gets pageIndex + 1. With 3 sheets, two
                    // clicks take pageIndex to 2, send goToPage(3) and hide the right button.
                    pageIndex++
                    requireView().findViewById<WebView>(R.id.fragment_office_webview).evaluateJavascript("javascript:goToPage(${pageIndex + 1});", null)
                    if (pageIndex == sheetNames.size - 1) {
                        hide()
                    }
                }
            }

            requireView().findViewById<FloatingActionButton>(R.id.fragment_office_left).apply {
                setOnClickListener {
                    requireView().findViewById<FloatingActionButton>(R.id.fragment_office_right).show()
                    // Stepping back also sends pageIndex + 1, so returning to index 0 sends
                    // goToPage(1) and hides the left button.
                    pageIndex--
                    requireView().findViewById<WebView>(R.id.fragment_office_webview).evaluateJavascript("javascript:goToPage(${pageIndex + 1});", null)
                    if (pageIndex == 0) {
                        hide()
                    }
                }
            }

        }
    }
}
