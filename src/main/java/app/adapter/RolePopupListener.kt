/*
 * Opens a popup of the five channel roles next to a member row's role label, with the member's
 * current role highlighted. Picking a row turns its position into a role code and passes the
 * channel id, the user id and that code to the holder's callback, then closes the popup. The
 * showAbove flag decides whether the popup opens above or below the label.
 */
package app.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.valnenor.android.R
import com.valnenor.android.network.model.User
import kotlinx.android.synthetic.main.user_role_popup.view.*
import kotlin.math.roundToInt

class RolePopupListener(private val holder: ChannelMemberViewHolder, private val user: User, private val channelId: Long, private val showAbove: Boolean) : View.OnClickListener {

    override fun onClick(v: View) {

        val context = holder.itemView.context

        val dpUnit = context.resources.displayMetrics.density.roundToInt()
        // A missing role is treated as viewer (10).
        val role = user.role ?: 10

        val popupView = LayoutInflater.from(context).inflate(R.layout.user_role_popup, null)

        // Any code other than 10, 20, 30 or 50 highlights the admin row. For example, 100 or an
        // unknown 40 both mark admin.
        val selectedRow = when (role) {
            10 -> {
                popupView.viewer_layout
            }
            20 -> {
                popupView.collaborator_layout
            }
            30 -> {
                popupView.full_collaborator_layout
            }
            50 -> {
                popupView.manager_layout
            }
            else -> {
                popupView.admin_layout
            }
        }

        selectedRow.background = context.resources.getDrawable(R.drawable.reaction_detail_selected_background, context.theme)

        val popup = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // Option indexes 0 to 4 must stay in the same order as the role codes mapped in
        // RoleOptionClickListener.
        popup.contentView.findViewById<LinearLayout>(R.id.viewer_layout).setOnClickListener(RoleOptionClickListener(0, this, popup))
        popup.contentView.findViewById<LinearLayout>(R.id.collaborator_layout).setOnClickListener(RoleOptionClickListener(1, this, popup))
        popup.contentView.findViewById<LinearLayout>(R.id.full_collaborator_layout).setOnClickListener(RoleOptionClickListener(2, this, popup))
        popup.contentView.findViewById<LinearLayout>(R.id.manager_layout).setOnClickListener(RoleOptionClickListener(3, this, popup))
        popup.contentView.findViewById<LinearLayout>(R.id.admin_layout).setOnClickListener(RoleOptionClickListener(4, this, popup))

        // Measuring with zero (unspecified) specs gives the content's natural height before the
        // popup is shown, which the offset below needs.
        popup.contentView.measure(0, 0)

        // When showing above, the popup is moved up by its own height. Otherwise it sits 4dp below
        // the label; for example, density 3 gives 12 px.
        val yOffset = if (showAbove) -popup.contentView.measuredHeight else dpUnit * 4

        popup.showAsDropDown(holder.itemView.findViewById<TextView>(R.id.channel_role), 0, yOffset, Gravity.TOP)
    }

    private class RoleOptionClickListener(private val mode: Int, private val popupListener: RolePopupListener, private val popup: PopupWindow) : View.OnClickListener {

        override fun onClick(v: View) {

            // role codes: viewer, collaborator, full collaborator, manager, admin
            val role = when(mode) {
                // Index 0 to 4 maps to codes 10, 20, 30, 50 and 100, matching the rows wired in
                // onClick.
                0 -> 10
                1 -> 20
                2 -> 30
                3 -> 50
                4 -> 100
                else -> throw IllegalStateException()
            }

            // A user with a null id is reported as 0. The popup closes only after the callback
            // returns.
            popupListener.holder.callback.onRoleChosen(popupListener.channelId, popupListener.user.id ?: 0, role)

            popup.dismiss()
        }
    }
}
