/*
 * Shows a channel's wiki in a WebView. The fragment fetches index.md under the wiki root and
 * rewrites relative image and link targets with Jsoup into absolute wiki.get URLs before loading
 * the HTML. Link clicks under the API base URL stay in the WebView and push their path onto
 * pathStack. Other links open through an ACTION_VIEW intent. The back key pops pathStack as the
 * WebView goes back, and the edit button opens EditWikiFragment for the path on top of the stack.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.shared.AppState
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.EditWikiFragment
import com.valnenor.android.network.ASNetwork
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Stack
import okhttp3.ResponseBody
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.select.Elements
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WikiFragment : Fragment() {

    /**
     * Prefix for every wiki URL and path; the WIKI_ROOT_EXTRA argument is required, and onCreate
     * throws without it.
     */
    private lateinit var wikiRoot: String
    private lateinit var channelName: String
    /**
     * Defaults to 0 and is compared with 30 to decide whether the edit button works. pathStack
     * below holds paths relative to wikiRoot, with the current page on top.
     */
    private var userRole: Int = 0

    // Track current path and back navigation
    val pathStack = Stack<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        wikiRoot = arguments?.getString("WIKI_ROOT_EXTRA") ?: throw NullPointerException()
        // Bundle.getInt gives 0 for a missing key, and ?: 0 covers a missing arguments bundle.
        userRole = arguments?.getInt("USER_ROLE_EXTRA") ?: 0
        channelName = arguments?.getString("CHANNEL_NAME_EXTRA") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_wiki, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // configure edit button
        // only show when user role is 30 or higher
        if (userRole >= 30) {
            val fab = requireView().findViewById<FloatingActionButton>(R.id.wiki_edit)
            fab.setOnClickListener {
                AppState.analytics?.logEvent("edit_wiki", null)

                // show edit wiki window
                val overlayContainerId = R.id.overlay_fragment_container
                val fm = (activity as AppCompatActivity).supportFragmentManager
                val ft: FragmentTransaction = fm.beginTransaction()
                // The stack is never empty here, because loadWikiIndex pushes "/index.md" at the
                // end of onViewCreated. Example: root "/r" with "/docs/a.md" on top gives
                // "/r/docs/a.md".
                val currentPath = wikiRoot + pathStack.peek()
                val editWiki = EditWikiFragment()
                editWiki.arguments = Bundle().apply {
                    putString("FILE_PATH_EXTRA", currentPath)
                    putString("WIKI_ROOT_EXTRA", wikiRoot)
                }
                editWiki.arguments?.putString("CHANNEL_NAME_EXTRA", channelName)
                // Adding to the back stack lets a back press close the editor and return to the
                // wiki.
                ft.add(overlayContainerId, editWiki)
                    .addToBackStack(EditWikiFragment::class.java.name)
                    .commit()
            }
        }
        else {
            // hide the edit button for lower roles
            val fab = requireView().findViewById<FloatingActionButton>(R.id.wiki_edit)
            fab.hide()
        }

        // configure webview
        val wiki = requireView().findViewById<WebView>(R.id.wiki_webview)

        val webSettings: WebSettings = wiki.settings
        webSettings.userAgentString="Android"

        // catch wiki clicks and reload in same web view
        // everything else will trigger an intent
        requireView().findViewById<WebView>(R.id.wiki_webview).webViewClient = object: WebViewClient() {
            // Returning true in every case stops the WebView from loading on its own. Wiki pages
            // are loaded explicitly instead.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // catch link clicks to wiki pages and load new page in same webview
                if (url != null && url.startsWith(ASNetwork.baseUrl)) {
                    requireView().findViewById<WebView>(R.id.wiki_webview).loadUrl(url)
                    // Stores the path after the root without a query. Example: root "/r" and a URL
                    // ending "wiki.get/r/docs/a.md?x=1" push "/docs/a.md".
                    pathStack.push(url.substringAfter(wikiRoot).substringBefore('?'))
                }
                else {
                    // Links outside the API base URL are handed to whatever app handles
                    // ACTION_VIEW.
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(browserIntent)
                }
                return true
            }
        }

        // catch back by webview intercept and make pathStack the authoritative backstack
        requireView().findViewById<WebView>(R.id.wiki_webview).setOnKeyListener(object : View.OnKeyListener {
            // Only key-down events are handled. When the WebView has no history, false is returned
            // so the back press passes on to the activity.
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // pressed down
                if (event?.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                            if(requireView().findViewById<WebView>(R.id.wiki_webview).canGoBack()) {
                                // go back in internal backstack
                                pathStack.pop()
                                requireView().findViewById<WebView>(R.id.wiki_webview).goBack()
                                return true
                            }
                        }
                    }
                }
                return false
            }
        })

        // load index markdown file
        loadWikiIndex()
    }

    /**
     * Each call pushes another "/index.md" entry, even if one is already on the stack.
     */
    fun loadWikiIndex() {
        // initialize
        pathStack.push("/index.md")

        ASNetwork.wikiGet(wikiRoot + "/index.md", object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (!response.isSuccessful) {
                    // A detached fragment can't resolve strings, so the error is dropped without a
                    // snackbar.
                    if (!isAdded) return
                    // Get latest error
                    var error = getString(R.string.wiki_get_error)
                    try {
                        val json = JSONObject(response.errorBody()?.string())
                        error = json.getJSONObject("meta").getString("error")
                    } catch (e: Exception) {}

                    // The parsed server message goes to onFailure as the Throwable's message,
                    // which is what the snackbar shows.
                    onFailure(call, Throwable(error))
                    return
                }

                // preprocess - we need to rewrite some document
                val html = response.body()?.string() ?: throw NullPointerException()
                val doc = Jsoup.parse(html)

                // prepend img src with absolute prefix so links are valid
                val imgElements: Elements = doc.select("img")
                for (e in imgElements) {
                    // Makes each relative image source absolute under the wiki.get API path, e.g.
                    // src "img/a.png" with root "/r" becomes prefix + "wiki.get/r/img/a.png".
                    if (URLUtil.isValidUrl(e.attr("src"))) continue
                    val link = ASNetwork.baseUrl + "wiki.get" + wikiRoot + "/" + e.attr("src")
                    e.attr("src", link)
                }

                // prepend a href with absolute prefix so links are valid
                val aElements: Elements = doc.select("a")
                for (e in aElements) {
                    val oldTarget = e.attr("href")
                    // skip external links
                    if (!URLUtil.isValidUrl(oldTarget)) {
                        val newTarget = ASNetwork.baseUrl + "wiki.get" + wikiRoot + "/" + e.attr("href")
                        e.attr("href", newTarget)
                    }
                }

                // load content in webview
                view?.findViewById<WebView>(R.id.wiki_webview)?.loadDataWithBaseURL(
                    null,
                    doc.html(),
                    "text/html",
                    "UTF-8",
                    null
                )
                // Clearing history puts the index at the bottom of the WebView history. A back
                // press there then finds canGoBack false and leaves "/index.md" on pathStack.
                view?.findViewById<WebView>(R.id.wiki_webview)?.clearHistory()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                activity?.apply {
                    // A failure with no message falls back to the generic wiki load error text.
                    this.snack(t.message ?: this@WikiFragment.getString(R.string.wiki_get_error))
                }
            }
        })
    }
}
