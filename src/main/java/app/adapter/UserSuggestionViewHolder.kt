package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.SuggestionListener

/**
 * Has no binding logic; it only keeps the row view and its SuggestionListener.
 */
class UserSuggestionViewHolder(val rowView: View, val callback: SuggestionListener): RecyclerView.ViewHolder(rowView) {
}
