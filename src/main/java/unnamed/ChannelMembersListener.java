/*
 * Forwards a click to ChannelMembersFragment.Companion.addUser with the fragment the listener was
 * built with. Kinds 0 and 1 both do this, and any other kind throws NullPointerException.
 */
package unnamed;

import android.view.View;

import com.valnenor.android.fragment.ChannelMembersFragment;

public final class ChannelMembersListener
        implements View.OnClickListener {
    public final int kind;
    /**
     * Cast to ChannelMembersFragment when clicked.
     */
    public final Object fragment;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ChannelMembersFragment.Companion.addUser((ChannelMembersFragment) this.fragment);
                return;
            case 1:
                ChannelMembersFragment.Companion.addUser((ChannelMembersFragment) this.fragment);
                return;
            default:
                throw null;
        }
    }

    public ChannelMembersListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
