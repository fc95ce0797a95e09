/*
 * PopupWindow that also carries a mutable anchorOffset, with NONE defined as zero.
 */
package app.ui.layout

import android.view.View
import android.widget.PopupWindow

class AnchoredPopup(
    contentView: View, width: Int, height: Int, focusable: Boolean,
    var anchorOffset: Int
) : PopupWindow(contentView, width, height, focusable) {
    companion object { const val NONE = 0 }
}
