/*
 * Turns Unix times in seconds into localized relative phrases from plural resources, and tells
 * whether a time has passed. Both describe methods compare against the current time in seconds.
 * They bucket the difference into minutes, hours, days, months or years with integer division,
 * then pick the plural form from the truncated count. A month is 2629800 s (30.4375 days) and a
 * year is 31557600 s (365.25 days).
 */
package app.chat.ui

import android.content.Context
import com.valnenor.android.R
import java.util.Calendar
import java.util.TimeZone

object RelativeTimeFormat {

    fun describeDueTime(context: Context, due: Long): String {
        // The calendar's millis are epoch time whatever zone is passed; dividing by 1000 gives
        // seconds to match due.
        val now = Calendar.getInstance(TimeZone.getDefault()).timeInMillis / 1000

        // The absolute gap is used, and the prefix below records the direction. When now equals
        // due, the result reads as "due in" with 0 minutes.
        val diff = if (now > due) {
            now - due
        } else {
            due - now
        }

        val prefix = if (now > due) {
            context.getString(R.string.action_overdue_for)
        } else {
            context.getString(R.string.action_due_in)
        }
        val sb = StringBuilder()
        sb.append(prefix).append(" ")
        return when {
            // Minutes are truncated, e.g. 150 s gives 2. A gap under 60 s gives 0.
            diff < 3600 -> {
                val minutes = diff / 60
                sb.append(context.resources.getQuantityString(R.plurals.due_in_minute, minutes.toInt(), minutes)).toString()
            }
            diff < 86400 -> {
                val hours = diff / 3600
                sb.append(context.resources.getQuantityString(R.plurals.due_in_hour, hours.toInt(), hours)).toString()
            }
            diff < 2629800 -> {
                // For example, 200000 s gives 2 days.
                val days = diff / 86400
                sb.append(context.resources.getQuantityString(R.plurals.due_in_day, days.toInt(), days)).toString()
            }
            diff < 31557600 -> {
                // For example, 5259600 s gives 2 months.
                val months = diff / 2629800
                sb.append(context.resources.getQuantityString(R.plurals.due_in_month, months.toInt(), months)).toString()
            }
            else -> {
                val years = diff / 31557600
                // toInt picks the plural form, while the Long count itself is the format argument.
                sb.append(context.resources.getQuantityString(R.plurals.due_in_year, years.toInt(), years)).toString()
            }
        }
    }

    fun describeLastUpdated(context: Context, updated: Long): String {
        val now = Calendar.getInstance(TimeZone.getDefault()).timeInMillis / 1000

        // This gap is not made absolute, so an update time in the future gives a negative diff and
        // falls into the "now" branch.
        val diff = now - updated

        return when {
            // Anything under a minute, including negative gaps, is reported as just updated.
            diff < 60 -> {
                context.getString(R.string.channel_last_updated_now)
            }
            diff < 3600 -> {
                val minutes = diff / 60
                context.resources.getQuantityString(R.plurals.channel_last_updated_minute, minutes.toInt(), minutes)
            }
            diff < 86400 -> {
                val hours = diff / 3600
                context.resources.getQuantityString(R.plurals.channel_last_updated_hour, hours.toInt(), hours)
            }
            diff < 2629800 -> {
                val days = diff / 86400
                context.resources.getQuantityString(R.plurals.channel_last_updated_day, days.toInt(), days)
            }
            diff < 31557600 -> {
                val months = diff / 2629800
                context.resources.getQuantityString(R.plurals.channel_last_updated_month, months.toInt(), months)
            }
            else -> {
                val years = diff / 31557600
                context.resources.getQuantityString(R.plurals.channel_last_updated_year, years.toInt(), years)
            }
        }
    }

    /**
     * A null time counts as not past, and a time equal to now is also not past.
     */
    fun isPast(time: Long?) : Boolean {
        if (time != null) {
            val now = Calendar.getInstance(TimeZone.getDefault()).timeInMillis / 1000
            return now > time
        }
        return false
    }
}
