/*
 * Keeps the media loader in step with playback. Buffering shows it and ready hides it. Other
 * states leave its visibility as it is. A playback error shows a snackbar when the fragment has an
 * activity.
 */
package app.ui

import android.view.View
import android.widget.ProgressBar
import app.chat.ui.snack
import com.valnenor.android.R
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player

class PlayerEventListener(private val fragment: MediaPreviewFragment) : Player.EventListener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_BUFFERING) {
            fragment.requireView().findViewById<ProgressBar>(R.id.fragment_media_loader).visibility =
                View.VISIBLE
        }
        if (playbackState == Player.STATE_READY) {
            fragment.requireView().findViewById<ProgressBar>(R.id.fragment_media_loader).visibility =
                View.GONE
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        fragment.activity?.apply {
            // The error's own message is not shown; the fixed preview error text is used.
            this.snack(fragment.getString(R.string.media_preview_error))
        }
    }
}
