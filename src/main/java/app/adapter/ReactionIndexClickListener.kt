/*
 * Click handler that shows a popup below a reaction chip. The popup lists the details of only the
 * reaction at the given index.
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

class ReactionIndexClickListener(
    private val holder: MessageViewHolder,
    private val reactions: List<Reaction>,
    private val index: Int,
    private val anchor: TextView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val context = holder.itemView.context
        // The index must lie within reactions, or an IndexOutOfBoundsException is thrown on click.
        val details = listOf(reactions[index])

        val popupView = LayoutInflater.from(context).inflate(R.layout.reaction_details, null)
        val recyclerView = popupView.findViewById<RecyclerView>(R.id.reactions_recyclerview)
        recyclerView.adapter = ReactionDetailAdapter(details)

        // The last argument makes the popup focusable, so it takes input focus while shown.
        val popup = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // The vertical offset is four times the holder's dpScale, e.g. 12 when dpScale is 3.
        popup.showAsDropDown(anchor, 0, 4 * holder.dpScale, Gravity.TOP)
    }
}
