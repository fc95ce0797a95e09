/*
 * Shows alerts in a RecyclerView, where entries gives each row's view type and alerts gives the
 * alert at the same position. onCreateViewHolder turns types 102 and 110 into placeholder rows and
 * every other type into an AlertViewHolder. onBindViewHolder fills each alert row with the first
 * author's avatar and online dot, a relative date, the alert text with its link markup rewritten
 * and styled, a click action chosen by alert type, and an acknowledgement for unread alerts.
 * Placeholder rows only fade in.
 */
package app.ui.adapter

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import app.adapter.AuthHeaderProvider
import app.adapter.AlertViewHolder
import app.adapter.MetaResponseCallback
import app.adapter.PlaceholderViewHolder
import app.callback.AlertListener
import app.chat.ui.RelativeTimeFormat
import unnamed.AlertActionListener

import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Alert
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * entries and alerts are read at the same index, so an alert row at position p needs alerts[p].
 * Both lists are held as passed in, and a change to them shows only after the adapter is notified.
 */
class AlertAdapter(
    val entries: ArrayList<Int>,
    val alerts: ArrayList<Alert>,
    private val listener: AlertListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = entries.size

    override fun getItemViewType(position: Int) = entries[position]

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AlertViewHolder -> {
                val itemView = holder.itemView
                val alert = alerts[position]
                // The separator is hidden on the last row, measured by entries.size rather than by
                // alerts.size.
                val isLast = position == entries.size - 1
                // Only the first author is shown. With authors null, the id renders as the text
                // null in the query, and an empty list makes get(0) throw.
                val avatarUrl = ASNetwork.baseUrl + "user.image.get?user_id=${alert.authors?.get(0)?.id}&image_class=medium"
                // Glide asks AuthHeaderProvider for the headers during the load, so the request
                // carries whatever it returns at that point.
                val glideUrl = GlideUrl(
                    avatarUrl,
                    AuthHeaderProvider)
                // Glide.with on the row view ties the load to that view's lifecycle, and into() on
                // a recycled ImageView replaces the load it was running before.
                val glideRequest = Glide.with(holder.itemView).asBitmap()
                glideRequest
                    .load(glideUrl)
                    .placeholder(R.drawable.ic_profile)
                    .dontAnimate()
                    .into(itemView.findViewById<ImageView>(R.id.alert_profile_picture))
                // A null status counts as offline, since only true shows the dot.
                if (alert.authors?.get(0)?.onlineStatus == true) {
                    itemView.findViewById<ImageView>(R.id.alert_user_online).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.alert_user_online).visibility = View.GONE
                }
                // Both the context and createdOnTs must be non-null here, or the !! throws.
                itemView.findViewById<TextView>(R.id.alert_date).text = RelativeTimeFormat.describeLastUpdated(itemView.context!!, alert.createdOnTs!!)

                // Replace markup such as [name](user://id) and (timestamp://seconds) with display text
                var text = alert.text ?: ""
                // Matches an optional [label] followed by any (...) group, not only one with a
                // scheme, so plain parenthesised text is matched too.
                val regex = Regex("(\\[(.*?)\\])?\\((.*?)\\)")
                val results = regex.findAll(text).toList()

                for (result in results) {
                    val placeholder = result.value
                    var replacement = if (result.groups[1] == null) placeholder else placeholder
                        .substringBefore("(")
                        .replace("[", "")
                        .replace("]", "")
                    if (placeholder.contains("user://")) {
                        replacement = "@$replacement"
                    } else if (placeholder.contains("timestamp://")) {
                        // The timestamp is whole seconds, after the optional label; toLong throws
                        // NumberFormatException on anything non-numeric.
                        val timestamp = placeholder
                            .substringAfter("(timestamp://")
                            .replace(")", "")
                        val calendar = Calendar.getInstance()
                        val lastUpdated = timestamp.toLong()
                        calendar.timeInMillis = lastUpdated * 1000
                        val format = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault())
                        replacement = format.format(calendar.time)
                    }
                    // String.replace swaps every occurrence, so a repeated placeholder is
                    // rewritten everywhere by its first match, and later identical matches find
                    // nothing left to replace.
                    text = text.replace(placeholder, replacement.trim())
                }
                val ss = SpannableString(text)
                // Style each replaced piece: mentions get the primary colour, everything else bold
                for (result in results) {
                    val placeholder = result.value
                    // The replacement is rebuilt here the same way as in the first loop, so it can
                    // be found in the rewritten text; unlike there, it is not trimmed.
                    var replacement = if (result.groups[1] == null) placeholder else placeholder
                        .substringBefore("(")
                        .replace("[", "")
                        .replace("]", "")
                    val span: CharacterStyle = if (placeholder.contains("user://")) {
                        replacement = "@$replacement"
                        ForegroundColorSpan(
                            ResourcesCompat.getColor(itemView.resources, R.color.colorPrimary, itemView.context.theme)
                        )
                    } else if (placeholder.contains("timestamp://")) {
                        val timestamp = placeholder
                            .substringAfter("(timestamp://")
                            .replace(")", "")
                        val calendar = Calendar.getInstance()
                        val lastUpdated = timestamp.toLong()
                        calendar.timeInMillis = lastUpdated * 1000
                        val format = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault())
                        replacement = format.format(calendar.time)
                        StyleSpan(Typeface.BOLD)
                    } else {
                        // Any other match, such as a plain (note) that the first loop left as
                        // written, is made bold.
                        StyleSpan(Typeface.BOLD)
                    }
                    // indexOf finds the first occurrence, so repeated replacements all style that
                    // one spot. When nothing is found, -1 becomes 0 and the span starts at the
                    // beginning, with end clamped to the text length.
                    val start = text.indexOf(replacement).coerceAtLeast(0)
                    val end = (replacement.length + start).coerceAtMost(ss.length)
                    ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                itemView.findViewById<TextView>(R.id.alert_content).text = ss

                if (isLast) {
                    itemView.findViewById<View>(R.id.alert_separator).visibility = View.GONE
                } else {
                    itemView.findViewById<View>(R.id.alert_separator).visibility = View.VISIBLE
                }
                // Only types 50 and 40 get a click action (0 and 1 respectively); other types clear
                // the listener a recycled row may still hold.
                val onClickListener = when (alert.type) {
                    50 -> {
                        AlertActionListener(0, holder, alert)
                    }
                    40 -> {
                        AlertActionListener(1, holder, alert)
                    }
                    else -> { null }
                }
                if (onClickListener != null) {
                    holder.itemView.setOnClickListener(onClickListener)
                } else {
                    holder.itemView.setOnClickListener(null)
                }
                // isRead must be non-null. Nothing here sets it, so every bind while it stays
                // false sends another ack.
                if (!alert.isRead!!) {
                    ASNetwork.ackAlert(
                        alertId = alert.id,
                        callback = MetaResponseCallback()
                    )
                }
            }
            else -> {
                // Placeholder rows start transparent and fade to full opacity over 300 ms; a
                // ViewPropertyAnimator starts on its own without start().
                holder.itemView.alpha = 0f
                holder.itemView.animate().alpha(1f).setDuration(300)
            }
        }
    }

    /**
     * 102 inflates list_loader and 110 inflates no_alerts_view_holder, both as
     * PlaceholderViewHolder. Any other type becomes an AlertViewHolder with the listener, which is
     * the holder type that onBindViewHolder fills as an alert.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            102 -> {
                PlaceholderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_loader, parent, false))
            }
            110 -> {
                PlaceholderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.no_alerts_view_holder, parent, false))
            }
            else -> {
                AlertViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.alert_view_holder, parent, false), listener)
            }
        }
    }
}
