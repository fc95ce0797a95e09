/*
 * Passes a click to the hosting activity's back handling, but only while the fragment is attached.
 */
package app.ui

import android.view.View

class BackClickListener(private val fragment: OfficePreviewFragment): View.OnClickListener {
    override fun onClick(view: View) {
        fragment.activity?.onBackPressed()
    }
}
