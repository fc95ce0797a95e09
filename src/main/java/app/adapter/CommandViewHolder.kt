package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.ActionListener

/**
 * Keeps the ActionListener that CommandClickListener calls.
 */
class CommandViewHolder(val rowView: View, val callback: ActionListener): RecyclerView.ViewHolder(rowView) {

}
