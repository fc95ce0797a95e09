/*
 * On click, asks the holder's ActionsCallback to open the settings for the Action bound at
 * creation.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Action

class SubtaskClickListener(val holder: SubtaskViewHolder, val action: Action): View.OnClickListener {
    override fun onClick(v: View?) {
        holder.callback.onActionSettingsRequested(action)
    }
}
