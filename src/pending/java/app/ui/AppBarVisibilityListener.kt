package app.ui

import com.valnenor.android.R
import com.google.android.material.appbar.AppBarLayout
import c.h.a.b.g1.f.d

class AppBarVisibilityListener(
    val fragment: MediaPreviewFragment
) : d {

    /**
     * Applies the given visibility value to the media app bar.
     */
    override fun d(visibility: Int) {
        fragment.requireView().findViewById<AppBarLayout>(
            R.id.media_appbar_layout
        ).visibility = visibility
    }

}
