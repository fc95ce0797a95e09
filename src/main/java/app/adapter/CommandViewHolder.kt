package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.SuggestionListener

/**
 * Keeps the SuggestionListener that CommandClickListener calls.
 */
class CommandViewHolder(val rowView: View, val callback: SuggestionListener): RecyclerView.ViewHolder(rowView) {

}
