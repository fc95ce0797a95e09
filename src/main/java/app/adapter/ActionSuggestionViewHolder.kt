/*
 * Holds a suggestion row's view together with the listener its events report to.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.SuggestionListener

class ActionSuggestionViewHolder(view: View, val callback: SuggestionListener) : RecyclerView.ViewHolder(view)
