/*
 * Dismisses the held popup window on every click, whatever view was clicked.
 */
package app.chat.ui

import android.view.View
import android.widget.PopupWindow

class DismissClickListener(private val popupWindow: PopupWindow): View.OnClickListener {
    override fun onClick(view: View?) {
        popupWindow.dismiss()
    }
}
