/*
 * Handles the reply to a wiki page request. On success it hides the loader, makes relative image
 * and link targets absolute wiki URLs and shows the HTML in the preview WebView. On failure it
 * shows an error snack and sends a back press to the host activity.
 */
package app.ui

import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.ProgressBar
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import okhttp3.ResponseBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WikiPreviewCallback(private val wikiFragment: WikiPreviewFragment): Callback<ResponseBody> {
  override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
    if(!response.isSuccessful) {
      // Non-2xx replies take the same path as network errors.
      onFailure(call, Throwable())
    } else {
      // The preview may have been closed before the reply came.
      if (wikiFragment.view == null) return

      wikiFragment.requireView().findViewById<ProgressBar>(R.id.fragment_wiki_preview_loader).visibility =
              View.GONE

      // A null body makes the !! throw.
      val html: Element = Jsoup.parse(response.body()!!.string())
      // point relative image and link targets at the wiki endpoint
      html.select("img").forEach {
        // Image sources and anchors are only rewritten when URLUtil rejects them as a URL.
        if (!URLUtil.isValidUrl(it.attr("src"))) it.attr("src", "${ASNetwork.baseUrl}wiki.get${wikiFragment.wikiRoot}/${it.attr("src")}")
      }

      html.select("a").forEach {
        val href = it.attr("href")
        if(!URLUtil.isValidUrl(href)) {
          it.attr("href", "${ASNetwork.baseUrl}wiki.get${wikiFragment.wikiRoot}/${href}")
        }
      }

      wikiFragment.requireView().findViewById<WebView>(R.id.preview_wiki_webview).loadDataWithBaseURL(
              null, html.html(), "text/html", "UTF-8", null
      )
    }
  }

  override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
    // The safe calls skip both steps once the fragment has no activity.
    wikiFragment.activity?.snack(wikiFragment.getString(R.string.file_preview_error))
    wikiFragment.activity?.onBackPressed()
  }
}
