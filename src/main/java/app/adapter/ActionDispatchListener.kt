/*
 * Click handler that passes the Action fixed at creation to the holder's callback through
 * onActionPicked.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Action

class ActionDispatchListener(val holder: ActionSuggestionViewHolder, val action: Action): View.OnClickListener {
    override fun onClick(v: View?) {
        holder.callback.onActionPicked(action)
    }
}
