/*
 * On click, passes the bound Action's id to the holder's callback, or -1L when the id is null.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Action

class ActionIdClickListener(val holder: ActionIdHolder, val action: Action): View.OnClickListener {
    override fun onClick(v: View?) {
        holder.callback.invoke(action.id ?: -1L)
    }
}
