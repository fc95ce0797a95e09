package app.ui

import android.text.Editable
import android.text.TextWatcher

class ChannelFilterWatcher(private val sheet: MoveActionBottomSheet) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        val adapter = sheet.adapter
        // Case-insensitive substring match: "dev" matches "Dev-Team". A blank filter restores
        // every channel.
        val text = editable.toString().toLowerCase()
        adapter.filteredChannels.clear()
        if (text.isBlank()) {
            adapter.filteredChannels.addAll(adapter.channels)
        } else {
            adapter.channels.forEach {
                // Every channel must have a non-null name here.
                if (it.name!!.toLowerCase().contains(text)) {
                    adapter.filteredChannels.add(it)
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
