/*
 * Routes a click on the channel link controls to create, copy or delete the channel's public link,
 * always acting through the ChannelSettingsFragment reached from the owner.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.valnenor.android.R
import app.chat.ui.snack

/**
 * owner is a ChannelSettingsFragment (0 create, 1 copy, 2 delete) or a ChannelLinkCreateCallback
 * (0 copy, 1 delete). Any other index throws.
 */
internal class ChannelLinkClickListener(val index: Int, val owner: Any) : View.OnClickListener {
    override fun onClick(view: View?) {
        // For any owner that is neither a ChannelSettingsFragment nor a ChannelLinkCreateCallback,
        // this cast throws ClassCastException.
        val fragment = owner as? ChannelSettingsFragment ?: (owner as ChannelLinkCreateCallback).channelSettingsFragment
        // A fragment owner's index is shifted down by one, so create 0 becomes -1, copy 1 becomes
        // 0 and delete 2 becomes 1. Callback indices pass through unchanged.
        when (if (owner is ChannelSettingsFragment) index - 1 else index) {
            -1 -> fragment.createPublicLink()
            0 -> {
                val clipboard = fragment.activity
                        ?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The copied text is whatever the link view shows at click time, labelled Channel
                // Link.
                val clip = ClipData.newPlainText("Channel Link", fragment
                        .requireView().findViewById<TextView>(R.id.channel_settings_link).text)
                clipboard.setPrimaryClip(clip)
                fragment
                        .activity?.snack(fragment.getString(R.string.public_channel_toast))
            }

            1 -> fragment.deletePublicLink()

            else -> throw NullPointerException()
        }
    }
}
