package app.ui

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * Full-screen preview of one file streamed over HTTP. While the view exists, the activity's
 * orientation and system bars are changed, and onDestroyView restores them.
 */
class MediaPreviewFragment : Fragment() {

    lateinit var filePath: String
    var fullscreen: Boolean = false

    // Reference to player to release resources after use.
    lateinit var player: SimpleExoPlayer

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_media_preview, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflate transition and access arguments.
        enterTransition = Slide(Gravity.BOTTOM)
        // A missing argument gives an empty path, so the title is blank and fspath is sent empty.
        filePath = arguments?.getString("FILE_PATH_EXTRA")  ?: ""
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // back to portrait orientation and visible system bars when view disappears
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // A value of 0 clears the hide and immersive flags set in onViewCreated, so the bars show
        // again.
        activity?.window?.decorView?.systemUiVisibility = 0

        // The player is only assigned in onViewCreated, so this check avoids reading the lateinit
        // field before it is set.
        if (::player.isInitialized) {
            player.release()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set fullscreen mode by hiding system bars.
        activity?.window?.decorView
                ?.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                // IMMERSIVE_STICKY hides the bars again after a swipe briefly reveals them.
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // Listener on visibility changes of control bar.
        val mediaPlayerView = requireView().findViewById<PlayerView>(R.id.fragment_media_player)
        mediaPlayerView.setControllerVisibilityListener(AppBarVisibilityListener(this))

        // Setup back button
        val backButton = requireView().findViewById<ImageView>(R.id.media_back_button)
        backButton.setOnClickListener(BackButtonListener(this))

        // Set media title
        val title = requireView().findViewById<TextView>(R.id.media_title)
        // For example, "docs/clip.mp4" gives "clip.mp4". A path without "/" is shown whole.
        title.text = filePath.substringAfterLast("/")

        // Setup ExoPlayer
        val player = SimpleExoPlayer.Builder(context!!).build()
        // Kept in the field so onDestroyView can release it.
        this.player = player
        player.playWhenReady = true

        // Listener for player events.
        val eventListener = PlayerEventListener(this)
        player.addListener(eventListener)

        val videoListener = MediaVideoListener(this)
        player.addVideoListener(videoListener)
        requireView().findViewById<ImageButton>(R.id.exo_fullscreen)
            .setOnClickListener(FullscreenClickListener(this))

        // Attach player to player view
        val playerView = requireView().findViewById<PlayerView>(R.id.fragment_media_player)

        playerView.player = player

        // Get video download link.
        // Credentials will be appended to the download url as query parameters.
        val baseUrl = ASNetwork.baseUrl + "file.download?fspath=${Uri.encode(filePath)}&token="
        // Uri.encode stops "&", spaces or "?" in the path from splitting the query. The token is
        // appended last, as is.
        val tokenUrl = baseUrl + AppState.user.token

        // Create MediaSource pointing to URL and prepare player.
        val userAgent = Util.getUserAgent(context!!, "Android")
        val mediaSource = ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent))
                .createMediaSource(Uri.parse(tokenUrl))
        // Listeners and the view are attached before prepare, so they receive every state change
        // from preparation onward.
        player.prepare(mediaSource)
    }
}
