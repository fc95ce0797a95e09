package app.adapter

import android.widget.CompoundButton
import com.valnenor.android.viewholder.ActionViewHolder

class ActionCheckedListener(
    private val holder: ActionViewHolder
): CompoundButton.OnCheckedChangeListener
{
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Checked maps to status 1 and unchecked to 0. Needs a non-null action id.
        holder.callback.onStatusChanged(holder.action.id!!, if (isChecked) 1 else 0)
    }
}
