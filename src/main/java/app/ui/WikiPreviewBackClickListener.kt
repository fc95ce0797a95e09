/*
 * Forwards a tap to the hosting activity's back handling; ignored when detached.
 */
package app.ui

import android.view.View

class WikiPreviewBackClickListener(private val fragment: WikiPreviewFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.onBackPressed()
    }
}
