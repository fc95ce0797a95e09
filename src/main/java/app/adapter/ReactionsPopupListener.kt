/*
 * Shows all of a message's reactions in a focusable drop-down popup under the anchor text view,
 * reusing the reaction details layout with its detail adapter.
 */
package app.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import app.ui.adapter.ReactionDetailAdapter
import com.valnenor.android.R
import app.model.tag.Reaction
import kotlinx.android.synthetic.main.reaction_details.view.*

class ReactionsPopupListener(
    private val holder: MessageViewHolder,
    private val reactions: List<Reaction>,
    private val popupAnchor: TextView
): View.OnClickListener
{
    override fun onClick(v: View?) {
        val context = holder.itemView.context
        val inflater = LayoutInflater.from(context)
        val popupView = inflater.inflate(R.layout.reaction_details, null)
        val popup = PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true)

        val reactionsView = popupView.reactions_recyclerview
        // Receives the full list, unlike the per-reaction listener that wraps one entry.
        val reactionAdapter = ReactionDetailAdapter(reactions)
        reactionsView.adapter = reactionAdapter

        // Offsets the popup 4 dp downward, converted with the holder's dpScale.
        popup.showAsDropDown(popupAnchor, 0, 4 * holder.dpScale, Gravity.TOP)
    }
}
