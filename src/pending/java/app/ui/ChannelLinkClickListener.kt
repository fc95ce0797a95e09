package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.valnenor.android.R
import app.chat.ui.showSnackbar

/**
 * owner must be a ChannelCreateCallback2 for index 0 and index 1. Any other index throws.
 */
internal class ChannelLinkClickListener(val index: Int, val owner: Any) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (index) {
            0 -> {
                // Copies the text currently shown in the link view, not the response value, then
                // confirms with a snackbar.
                val clipboard = (owner as ChannelCreateCallback2).channelSettingsFragment.activity
                        ?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Channel Link", (owner as ChannelCreateCallback2).channelSettingsFragment
                        .requireView().findViewById<TextView>(R.id.channel_settings_link).text)
                clipboard.setPrimaryClip(clip)
                (owner as ChannelCreateCallback2).channelSettingsFragment
                        .activity?.showSnackbar((owner as ChannelCreateCallback2).channelSettingsFragment.getString(R.string.public_channel_toast))
            }

            1 -> ChannelSettingsFragment.updateChannelFlagOff((owner as ChannelCreateCallback2).channelSettingsFragment)

            else -> throw NullPointerException()
        }
    }
}
