/*
 * Turns a switch change on the channel settings screen into a channel update request. Both kinds
 * show the fragment's loader, read the channel id and call ASNetwork.channelUpdate with the new
 * state as 1 or 0. Kind 0 puts the state in the third argument and uses LinkPermissionCallback;
 * kind 1 puts it in the fourth and uses ContentPermissionCallback. The other optional arguments go
 * as null. Any other kind throws NullPointerException.
 */
package unnamed;

import android.widget.CompoundButton;

import app.ui.ChannelSettingsFragment;
import app.ui.ContentPermissionCallback;
import app.ui.LinkPermissionCallback;

import com.valnenor.android.network.ASNetwork;
import com.valnenor.android.network.model.Channel;

public final class ChannelSwitchListener
        implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object fragment;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (kind) {
            case 0: {
                ChannelSettingsFragment channelSettingsFragment = (ChannelSettingsFragment) this.fragment;
                // Shown before the channel and id checks; nothing in this method hides it again.
                channelSettingsFragment.showLoader(true);
                ASNetwork.Companion companion = ASNetwork.Companion;
                Channel channel = channelSettingsFragment.getChannel();
                // A channel that was never set throws before any request is sent.
                if (channel == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
                Long id = channel.getId();
                if (id == null) {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                    throw null;
                }
                // Checked maps to 1 and unchecked to 0. Only the third setting is sent, and the
                // others stay null.
                companion.channelUpdate(id, null, isChecked ? 1 : 0, null, new LinkPermissionCallback(channelSettingsFragment));
                return;
            }
            case 1: {
                ChannelSettingsFragment channelSettingsFragment = (ChannelSettingsFragment) this.fragment;
                channelSettingsFragment.showLoader(true);
                ASNetwork.Companion companion = ASNetwork.Companion;
                Channel channel = channelSettingsFragment.getChannel();
                if (channel == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
                Long id = channel.getId();
                if (id == null) {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                    throw null;
                }
                // Same request, but the value goes in the fourth slot.
                companion.channelUpdate(id, null, null, isChecked ? 1 : 0, new ContentPermissionCallback(channelSettingsFragment));
                return;
            }
            default:
                throw null;
        }
    }

    public ChannelSwitchListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
