/*
 * Click handler that shows the same reaction-details popup as the index listener. Here the popup
 * lists every reaction it was given, anchored below the chip.
 */
package app.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.tag.Reaction
import app.ui.adapter.ReactionDetailAdapter
import com.valnenor.android.R

class ReactionListClickListener(
    private val holder: MessageViewHolder,
    private val reactions: List<Reaction>,
    private val anchor: TextView
): View.OnClickListener {
    override fun onClick(v: View?) {
        val context = holder.itemView.context
        // With a null parent, layout params from the XML root are not applied; the WRAP_CONTENT
        // sizes passed below set the popup size.
        val popupView = LayoutInflater.from(context).inflate(R.layout.reaction_details, null)
        val recyclerView = popupView.findViewById<RecyclerView>(R.id.reactions_recyclerview)
        recyclerView.adapter = ReactionDetailAdapter(reactions)

        val popup = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // The vertical offset scales with the holder's dpScale, e.g. 8 when dpScale is 2.
        popup.showAsDropDown(anchor, 0, 4 * holder.dpScale, Gravity.TOP)
    }
}
