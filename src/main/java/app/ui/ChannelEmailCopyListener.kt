/*
 * Copies the email of the fragment's channel to the clipboard as plain text labelled "Channel
 * Email", then confirms with a snackbar, which is shown only while the fragment still has an
 * activity to show it on.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.valnenor.android.R
import app.chat.ui.snack

class ChannelEmailCopyListener(private val channelFragment: ChannelSettingsFragment): View.OnClickListener {

    override fun onClick(view: View?) {
        val context = channelFragment.activity
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Channel Email", channelFragment.getChannel().email)
        clipboard.setPrimaryClip(clip)

        val activity = channelFragment.activity
        if (activity != null) {
            val confirmation = channelFragment.getString(R.string.public_channel_toast)
            activity.snack(confirmation)
        }
    }
}
