/*
 * Hides the media loader once the player has rendered its first video frame, so the spinner covers
 * only the initial load.
 */
package app.ui

import android.view.View
import android.widget.ProgressBar
import com.valnenor.android.R
import com.google.android.exoplayer2.video.VideoListener

class MediaVideoListener(private val fragment: MediaPreviewFragment) : VideoListener {
    override fun onRenderedFirstFrame() {
        fragment.requireView().findViewById<ProgressBar>(R.id.fragment_media_loader).visibility =
            View.GONE
    }
}
