package app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BotMessageViewHolder
import app.adapter.PlaceholderViewHolder
import app.adapter.UserMessageViewHolder
import app.callback.ChatListener
import com.valnenor.android.R
import com.valnenor.android.network.model.Alert
import com.valnenor.android.network.model.Message
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Messages newest first. items and itemTypes are read at the same index; itemTypes may hold one
 * more entry, the loader (102) after the oldest message.
 */
class MessageAdapter(val listener: ChatListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @JvmField val items = ArrayList<Message>()
    @JvmField val itemTypes = ArrayList<Int>()
    val alerts = ArrayList<Alert>()

    override fun getItemCount(): Int {
        return itemTypes.size
    }

    override fun getItemViewType(position: Int): Int {
        return itemTypes[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            102 -> PlaceholderViewHolder(inflater.inflate(R.layout.list_loader, parent, false))
            105 -> BotMessageViewHolder(inflater.inflate(R.layout.bot_message_view_holder, parent, false), listener)
            // 103 (others' messages) and 104 (own messages)
            else -> UserMessageViewHolder(inflater.inflate(R.layout.message_view_holder, parent, false), listener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The message list may have been cleared before the view types are rebuilt
        if (position >= items.size) return
        when (holder) {
            is UserMessageViewHolder -> holder.bind(items[position], isFirstOfDay(position))
            is BotMessageViewHolder -> holder.bind(items[position])
        }
    }

    /**
     * The date separator goes above the oldest message of each day, that is when the next
     * (older) message was sent on another day or there is none.
     */
    private fun isFirstOfDay(position: Int): Boolean {
        if (position + 1 >= items.size) return true
        val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        return day.format(Date((items[position].createdOnTs ?: 0L) * 1000)) != day.format(Date((items[position + 1].createdOnTs ?: 0L) * 1000))
    }
}
