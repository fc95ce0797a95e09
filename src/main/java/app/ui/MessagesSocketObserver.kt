/*
 * Handles websocket frames delivered through LiveData for the messages screen. Each payload is
 * parsed into WSPayload with Moshi, and the event name picks the handler: new messages are
 * appended, edited messages replaced in the adapter, unread counts and read watermarks updated, a
 * typing indicator shown, and unread alerts for the open channel collected. It writes
 * MessagesFragment state (adapter items, readStatuses, needsReadStatusRefresh, timers) and
 * AppState.user.unreadMessages.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.fragment.MessagesFragment
import com.valnenor.android.network.model.Alert
import com.valnenor.android.network.model.ReadStatus
import com.valnenor.android.websocket.WSFrame
import com.valnenor.android.websocket.WSPayload
import com.squareup.moshi.Moshi

/**
 * T is not constrained; onChanged casts every value to WSFrame, so any other type throws
 * ClassCastException.
 */
class MessagesSocketObserver<T>(private val fragment: MessagesFragment) : Observer<T> {
    override fun onChanged(t: T) {
        val frame: WSFrame = t as WSFrame
        var body: WSPayload? = null
        try {
            // A new Moshi adapter is built per frame, and any parse exception drops the frame. A
            // payload that parses to null, or lacks a field an event needs, makes the !! below
            // throw.
            body = Moshi.Builder().build().adapter(
                WSPayload::class.java).fromJsonValue(frame.payload)
        } catch (e: Exception) {
            return
        }

        when(frame.event) {

            "chat.postMessage" -> {
                // New messages are added without the channel check that updates get.
                val message = body?.message!!
                fragment.addMessage(message)
            }
            "chat.updateMessage" -> {
                val message = body?.message!!
                // Updates for other channels are ignored, as is an update to the message whose id
                // equals lastEditedMessageId.
                if(message.channelId != fragment.channelId || (message.id == fragment.lastEditedMessageId)) return
                // The scan keeps the first item with the same id; an id not in the list is
                // ignored.
                var updateIx = -1
                fragment.adapter.items.forEachIndexed { index, msg ->
                    if(updateIx == -1 && msg.id == message.id) updateIx = index
                }
                if(updateIx > -1) {
                    fragment.adapter.items[updateIx] = message
                    fragment.adapter.notifyItemChanged(updateIx)
                }
            }
            "channel.updateReadStatus" -> {
                // A missing count is taken as 0, which hides the badge.
                val unreadCount = body!!.totalUnreadCount ?: 0

                AppState.user.unreadMessages = unreadCount

                if(unreadCount > 0) {
                    fragment.activity?.findViewById<TextView>(R.id.channel_alert_badge)?.visibility = View.VISIBLE

                    // Counts 1 to 99 show as the number; 100 and above show "99+", so 150 gives
                    // "99+".
                    if(unreadCount < 100) {
                        fragment.activity?.findViewById<TextView>(R.id.channel_alert_badge)?.text = unreadCount.toString()
                    } else {
                        fragment.activity?.findViewById<TextView>(R.id.channel_alert_badge)?.text = "99+"
                    }
                } else {
                    fragment.activity?.findViewById<TextView>(R.id.channel_alert_badge)?.visibility = View.GONE
                }

                // The badge is updated for any channel, but read statuses only for the open
                // channel and only while needsReadStatusRefresh is true.
                if(body.channelId != fragment.channelId || !fragment.needsReadStatusRefresh) return

                var updateIx = -1
                fragment.readStatuses.forEachIndexed { ix, status ->
                    if(updateIx == -1 && status.userId == body.userId) updateIx = ix
                }

                // One entry per userId: the first match is updated in place, otherwise a new
                // ReadStatus is appended.
                if(updateIx == -1) fragment.readStatuses.add(ReadStatus(body.userId!!, body.watermark!!))
                else fragment.readStatuses[updateIx].watermark = body.watermark!!

                // Unlike the first-match scans, this keeps the last message whose id equals the
                // watermark.
                var searchIx = -1

                fragment.adapter.items.forEachIndexed { ix, message ->
                    if(body.watermark == message.id) searchIx = ix
                }

                // Only a watermark naming a loaded message redraws the list; the flag is then
                // cleared and refreshTimer started, so later read-status frames are skipped until
                // the flag is set again.
                if(searchIx > -1) {
                    fragment.adapter.notifyDataSetChanged()
                    fragment.needsReadStatusRefresh = false
                    fragment.refreshTimer.start()
                }
            }
            "chat.userTyping" -> {
                val user = body?.user!!
                val channelId = body.channelId!!
                // The user's own typing events and events for other channels are ignored.
                if(user.id != AppState.user.id && channelId == fragment.channelId) {
                    val textView = fragment.activity?.findViewById<TextView>(R.id.messages_user_typing)
                    val typingText = textView?.text
                    // Another user is already shown as typing
                    if (textView != null && textView.visibility == View.VISIBLE && typingText != null && !typingText.contains(user.name.toString())) {
                        fragment.activity?.findViewById<TextView>(R.id.messages_user_typing)?.text = fragment.getString(R.string.multiple_user_typing)
                    } else {
                        // A hidden view is shown with the single-user text; a visible one already
                        // naming this user keeps its text. typingTimer restarts for every accepted
                        // event.
                        if (fragment.activity?.findViewById<TextView>(R.id.messages_user_typing)?.visibility == View.GONE) {
                            fragment.activity?.findViewById<TextView>(R.id.messages_user_typing)?.visibility = View.VISIBLE
                            fragment.activity?.findViewById<TextView>(R.id.messages_user_typing)?.text = fragment.getString(R.string.user_typing, user.name)
                        }
                    }
                    fragment.typingTimer.start()
                }
            }
            "alert.notification" -> {
                // Alert frames are parsed a second time from the same payload, as Alert instead of
                // WSPayload.
                val alert = Moshi.Builder().build().adapter(
                    Alert::class.java).fromJsonValue(frame.payload)

                // A null isRead is skipped like true; alerts are added without notifying the
                // adapter.
                if(alert != null && alert.isRead == false) {
                    val channelId = alert.channelId
                    if(channelId != fragment.channelId) return
                    fragment.adapter.alerts.add(alert)
                }
            }
        }
    }
}
