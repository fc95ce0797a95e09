/*
 * On click, starts a direct-message request for the popup's user. It disables the direct button
 * and shows the loader first, then calls onDirectMessageRequested with the user id and the
 * PopupWindow.
 */
package app.adapter

import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import com.valnenor.android.R
import com.valnenor.android.network.model.User
import com.google.android.material.button.MaterialButton

class UserPopupClickListener(
    val holder: MessageViewHolder,
    val popupView: View,
    val user: User,
    val popupWindow: PopupWindow
): View.OnClickListener {
    override fun onClick(v: View?) {
        popupView.findViewById<MaterialButton>(R.id.user_popup_direct_button)
            .isEnabled = false

        popupView.findViewById<FrameLayout>(R.id.user_popup_loader)
            .visibility = View.VISIBLE

        // user.id must be non-null here, because !! throws on null after the button is already
        // disabled.
        holder.callback.onDirectMessageRequested(user.id!!, popupWindow)
    }
}
