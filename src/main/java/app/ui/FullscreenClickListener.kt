/*
 * Switches the media preview between portrait and landscape on each click. It swaps the fullscreen
 * button's icon to match and flips the fragment's fullscreen flag, so the next click goes the
 * other way.
 */
package app.ui

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.content.res.AppCompatResources
import com.valnenor.android.R

class FullscreenClickListener(val fragment: MediaPreviewFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The fragment's flag, not the actual screen orientation, decides which branch runs.
        if (fragment.fullscreen) {
            fragment.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Puts the enter-fullscreen icon back after leaving fullscreen; the other branch shows
            // the exit icon.
            fragment.requireView().findViewById<ImageButton>(R.id.exo_fullscreen)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        fragment.context!!,
                        R.drawable.ic_fullscreen
                    )
                )
            fragment.fullscreen = false
        } else {
            fragment.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            fragment.requireView().findViewById<ImageButton>(R.id.exo_fullscreen)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        fragment.context!!,
                        R.drawable.ic_no_fullscreen
                    )
                )
            fragment.fullscreen = true
        }
    }


}
