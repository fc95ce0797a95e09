/*
 * Mirrors the player controls' visibility onto the fragment's app bar, so the bar shows and hides
 * together with the playback controls.
 */
package app.ui

import com.valnenor.android.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.exoplayer2.ui.PlayerControlView

class AppBarVisibilityListener(
    val fragment: MediaPreviewFragment
) : PlayerControlView.VisibilityListener {

    override fun onVisibilityChange(visibility: Int) {
        fragment.requireView().findViewById<AppBarLayout>(
            R.id.media_appbar_layout
        ).visibility = visibility
    }

}
