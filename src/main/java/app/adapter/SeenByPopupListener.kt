/*
 * Lists the users who have read a message in a drop-down popup anchored to that message's seen-by
 * label.
 */
package app.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import app.ui.adapter.SeenByAdapter
import com.valnenor.android.R
import com.valnenor.android.network.model.ReadUser
import kotlinx.android.synthetic.main.reaction_details.view.*

class SeenByPopupListener(private val holder: MessageViewHolder, private val users: ArrayList<ReadUser>): View.OnClickListener
{
    override fun onClick(v: View?) {
        val context = holder.itemView.context
        val inflater = LayoutInflater.from(context)
        val popupView = inflater.inflate(R.layout.reaction_details, null)
        val popup = PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true)

        // Reuses the reaction details layout and only swaps its adapter for one fed by the read
        // users.
        popupView.reactions_recyclerview.adapter = SeenByAdapter(users)
        // The anchor is looked up in the holder's view at click time rather than passed in, and
        // the popup sits 4 dp below it.
        popup.showAsDropDown(holder.itemView.findViewById<TextView>(R.id.message_seen_by), 0, 4 * holder.dpScale, Gravity.TOP)
    }
}
