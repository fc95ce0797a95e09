package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.ActionListener

/**
 * Has no binding logic; it only keeps the row view and its ActionListener.
 */
class UserSuggestionViewHolder(val rowView: View, val callback: ActionListener): RecyclerView.ViewHolder(rowView) {
}
