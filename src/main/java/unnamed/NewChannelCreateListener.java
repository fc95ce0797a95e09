/*
 * Forwards a click to submitChannel on the held NewChannelFragment, casting it when the click
 * arrives, so a wrong type fails only on tap. Kinds 0 and 1 take the same path.
 */
package unnamed;

import android.view.View;

import app.ui.NewChannelFragment;

/**
 * Both kinds submit the new channel in the same way.
 */
public final class NewChannelCreateListener
        implements View.OnClickListener {
    public final int kind;
    public final Object fragment;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ((NewChannelFragment) this.fragment).submitChannel();
                return;
            case 1:
                ((NewChannelFragment) this.fragment).submitChannel();
                return;
            default:
                throw null;
        }
    }

    public NewChannelCreateListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
