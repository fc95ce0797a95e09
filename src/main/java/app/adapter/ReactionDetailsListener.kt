/*
 * Opens a focusable popup below an anchor text view that lists only the reaction at the given
 * index, using the shared reaction details layout.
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

class ReactionDetailsListener(
    private val holder: MessageViewHolder,
    private val reactions: List<Reaction>,
    private val position: Int,
    private val popupAnchor: TextView
): View.OnClickListener
{
    override fun onClick(v: View?) {
        val context = holder.itemView.context
        // A one-element list makes the detail adapter show just the chosen reaction; an index
        // outside reactions throws here.
        val reaction = listOf(reactions[position])
        val popupView = LayoutInflater.from(context).inflate(R.layout.reaction_details, null)
        val popup = PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true)

        val reactionsView = popupView.reactions_recyclerview
        val reactionAdapter = ReactionDetailAdapter(reaction)
        reactionsView.adapter = reactionAdapter

        // The popup drops 4 dp below the anchor by scaling with the holder's dpScale; a scale of 3
        // gives 12 pixels.
        popup.showAsDropDown(popupAnchor, 0, 4 * holder.dpScale, Gravity.TOP)
    }
}
