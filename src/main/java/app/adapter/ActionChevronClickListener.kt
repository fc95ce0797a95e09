/*
 * Forwards a click on the chevron view to the holder's callback, asking for settings of the action
 * supplied at construction.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Action
import com.valnenor.android.viewholder.ActionViewHolder

class ActionChevronClickListener(
    private val holder: ActionViewHolder,
    private val action: Action
): View.OnClickListener
{
    override fun onClick(v: View?) {
        holder.callback.onActionSettingsRequested(action)
    }
}
