/*
 * Receives the dialog's input and sends a channel invite for the trimmed text to the fragment's
 * channel.
 */
package com.valnenor.android.fragment

import app.ui.ChannelInviteCallback
import com.afollestad.materialdialogs.MaterialDialog
import com.valnenor.android.network.ASNetwork

class AddMemberInputCallback(val fragment: MessagesFragment): Function2<MaterialDialog, CharSequence, Unit> {
        override fun invoke(dialog: MaterialDialog, text: CharSequence) {
            val callback = ChannelInviteCallback(this)
            // Whitespace-only input becomes an empty string.
            ASNetwork.channelInvite(fragment.channelId, text.trim().toString(), callback)
        }
    }
