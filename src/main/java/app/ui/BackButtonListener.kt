/*
 * Passes a click on to the host activity's back press, only while attached.
 */
package app.ui

import android.view.View

class BackButtonListener(val fragment: MediaPreviewFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.activity?.onBackPressed()
    }

}
