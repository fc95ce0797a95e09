/*
 * Shows one image in a zoomable PhotoView, loaded through Glide from one of three sources chosen
 * by the IMAGE_URL_EXTRA argument. onCreate reads the argument and checks whether it is a valid
 * URL. onViewCreated then builds a request for an API thumbnail path, a local file or the URL
 * itself. Each request fits the image to the view and hides the progress loader once the image is
 * ready.
 */
package app.ui

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.GlideUrlCustomCache
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.github.chrisbanes.photoview.PhotoView
import java.io.File

class ImagePreviewFragment : Fragment() {

    /**
     * Holds the IMAGE_URL_EXTRA argument, or "" when it is absent. It can be a web URL, an API
     * file path or a local file path.
     */
    var imageUrl = ""
    /**
     * Stays true unless URLUtil accepts imageUrl as a valid URL, so any other value goes down the
     * local-path branch.
     */
    var isLocalPath = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageUrl = arguments?.getString("IMAGE_URL_EXTRA").orEmpty()
        if (URLUtil.isValidUrl(imageUrl))
            isLocalPath = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (isLocalPath) {
            // Paths starting with /cf, /f or /wf are sent to the API's file.thumb call as fspath and
            // fetched at 1600x1280 with the user's token. Any other path is opened as a File.
            if (imageUrl.startsWith("/cf") || imageUrl.startsWith("/f") || imageUrl.startsWith("/wf")) {
                // Requests a 1600x1280 thumbnail from the API base URL. Uri.encode escapes the
                // path, so its slashes and spaces reach the server as one fspath query value.
                val url =
                    ASNetwork.baseUrl + "file.thumb?fspath=" + Uri.encode(imageUrl) +
                            "&width=1600&height=1280"

                // Passes the thumbnail URL, the user's token under the name "token" and
                // UserAgentHeaders together as the Glide load model.
                val glideUrl = GlideUrlCustomCache(
                    url,
                    "token",
                    AppState.user.token,
                    UserAgentHeaders
                )

                val requestBuilder = Glide.with(view.context).asDrawable()
                // set the load model directly on the request builder
                requestBuilder.load(glideUrl)
                val optionsBuilder = requestBuilder.apply(RequestOptions.fitCenterTransform())
                optionsBuilder.listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?,
                        target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean {
                        // Returning true tells Glide the failure is handled, so it does not pass
                        // the failure on to the target, and the progress loader stays visible.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable?, model: Any?,
                        target: Target<Drawable>?, dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Hides the spinner once the image arrives. Returning false lets Glide
                        // still put the drawable into the PhotoView.
                        val loader = view.findViewById<ProgressBar>(R.id.fragment_image_loader)
                        loader?.visibility = View.GONE
                        return false
                    }
                })
                optionsBuilder.into(view.findViewById<PhotoView>(R.id.fragment_image_imageview))
            } else {
                // Any path outside the three API prefixes is read from the filesystem through
                // File, with no token or extra headers.
                val file = File(imageUrl)
                val requestBuilder = Glide.with(view.context).asDrawable()
                // set the load model directly on the request builder
                requestBuilder.load(file)
                val optionsBuilder = requestBuilder.apply(RequestOptions.fitCenterTransform())
                optionsBuilder.listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?,
                        target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean {
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable?, model: Any?,
                        target: Target<Drawable>?, dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        val loader = view.findViewById<ProgressBar>(R.id.fragment_image_loader)
                        loader.visibility = View.GONE
                        return false
                    }
                })
                optionsBuilder.into(view.findViewById<PhotoView>(R.id.fragment_image_imageview))
            }
        } else {
            // A valid URL goes to Glide as a plain string, so it is fetched without the token and
            // User-Agent headers used for API thumbnails.
            val optionsBuilder = Glide.with(view.context)
                .load(imageUrl)
                .apply(RequestOptions.fitCenterTransform())
            optionsBuilder.listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?,
                    target: Target<Drawable>?, isFirstResource: Boolean
                ): Boolean {
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?, model: Any?,
                    target: Target<Drawable>?, dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    val loader = view.findViewById<ProgressBar>(R.id.fragment_image_loader)
                    loader.visibility = View.GONE
                    return false
                }
            })
            optionsBuilder.into(view.findViewById<PhotoView>(R.id.fragment_image_imageview))
        }
    }

    /**
     * Supplies the fixed User-Agent header attached to API thumbnail requests.
     */
    object UserAgentHeaders : Headers {
        override fun getHeaders(): Map<String, String> = mapOf(Pair("User-Agent", "Android"))
    }
}
