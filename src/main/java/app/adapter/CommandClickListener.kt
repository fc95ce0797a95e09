package app.adapter

import android.view.View
import com.valnenor.android.network.model.Command

class CommandClickListener(val holder: CommandViewHolder, val command: Command): View.OnClickListener {
    override fun onClick(v: View?) {
        // Forwards the command fixed at creation to the holder's SuggestionListener.
        holder.callback.onCommandPicked(command)
    }
}
