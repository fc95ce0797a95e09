/*
 * Answers a channel join request from a member-request row. Kind 0 approves and kind 1 rejects,
 * each passing the stored channel id and the user's id to the holder's JoinRequestListener. A user
 * without an id throws before the callback runs, and any other kind throws NullPointerException.
 */
package unnamed;

import android.view.View;

import app.adapter.MemberRequestViewHolder;
import app.callback.JoinRequestListener;

import com.valnenor.android.network.model.User;

public final class UserActionListener
        implements View.OnClickListener {
    public final int kind;
    /**
     * Kept as a primitive long, so unlike the user id it cannot be null.
     */
    public final long channelId;
    /**
     * Cast to MemberRequestViewHolder at click time for its callback.
     */
    public final Object holder;
    public final Object user;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                JoinRequestListener callback = ((MemberRequestViewHolder) this.holder).callback;
                Long id = ((User) this.user).getId();
                if (id == null) {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                    throw null;
                }
                callback.onJoinApproved(this.channelId, id);
                return;
            }
            case 1: {
                JoinRequestListener callback = ((MemberRequestViewHolder) this.holder).callback;
                Long id = ((User) this.user).getId();
                if (id == null) {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                    throw null;
                }
                callback.onJoinRejected(this.channelId, id);
                return;
            }
            default:
                throw null;
        }
    }

    public UserActionListener(int kind, long channelId, Object holder, Object user) {
        this.kind = kind;
        this.channelId = channelId;
        this.holder = holder;
        this.user = user;
    }
}
