package app.adapter

import android.widget.CompoundButton
import com.valnenor.android.network.model.Action

class SubtaskCheckListener(val holder: SubtaskViewHolder, val action: Action): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(switchButton: CompoundButton?, isChecked: Boolean) {
        // A null action id throws when toggled. Checked reports a status of 1, unchecked 0.
        holder.callback.onStatusChanged(action.id!!, if (isChecked) 1 else 0)
    }

}
