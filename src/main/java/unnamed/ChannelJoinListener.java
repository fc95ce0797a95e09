/*
 * Handles two buttons on a channel screen. Kind 0 joins the shown channel: it reads the saved user
 * JSON from the app's private preferences, parses it with Moshi, registers the user's token with
 * ASNetwork, and sends a join request whose result goes to JoinChannelCallback. With no saved user
 * it shows a login error instead. Kind 1 returns to DashboardActivity, passing the channel's id,
 * read-only hash and name as a PublicChannel extra. Both read the channel from the activity at
 * click time.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import app.chat.ui.MediaUtilsKt;
import app.ui.listener.JoinChannelCallback;

import com.valnenor.android.R;
import com.valnenor.android.activity.ChannelActivity;
import com.valnenor.android.activity.DashboardActivity;
import com.valnenor.android.data.PublicChannel;
import com.valnenor.android.network.ASNetwork;
import com.valnenor.android.network.model.Channel;
import com.valnenor.android.network.model.User;
import com.squareup.moshi.Moshi;

public final class ChannelJoinListener
        implements View.OnClickListener {
    /**
     * 0 joins the channel and 1 opens the dashboard; any other value throws NullPointerException.
     */
    public final int kind;
    /**
     * Cast to ChannelActivity on each click.
     */
    public final Object activity;

    @Override
    public final void onClick(View v) {
        // Default value for the saved user text in kind 0 and for the read-only hash in kind 1.
        String str = "";
        switch (kind) {
            case 0: {
                Button button = (Button) ((ChannelActivity) this.activity)._$_findCachedViewById(R.id.join_channel_button);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(button, "join_channel_button");
                // The button is disabled before any check. Only the missing-user branch turns it
                // back on here; a join request's outcome is left to its callback.
                button.setEnabled(false);
                ChannelActivity channelActivity = (ChannelActivity) this.activity;
                // The preferences file is named after the package and opened in private mode.
                SharedPreferences preferences = channelActivity.getSharedPreferences(channelActivity.getPackageName(), Context.MODE_PRIVATE);
                // Null preferences or a missing key both leave str as "".
                String userString = preferences != null ? preferences.getString("USER_PREF", str) : null;
                if (userString != null) {
                    str = userString;
                }
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(str, "getSharedPreferences(pac…ants.USER_PREF, \"\") ?: \"\"");
                // Blank covers "" and whitespace-only text; either one goes to the login error
                // below.
                if (!kotlin.text.StringsKt.isBlank(str)) {
                    User user;
                    // Malformed JSON raises IOException, which is rethrown as RuntimeException, so
                    // it does not reach the login-error path.
                    try { user = new Moshi.Builder().build().adapter(User.class).fromJson(str); } catch (java.io.IOException e) { throw new RuntimeException(e); }
                    ASNetwork.Companion companion = ASNetwork.Companion;
                    // A null parse result or a user with no token ends in throwNpe.
                    String token = user != null ? user.getToken() : null;
                    if (token == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    companion.addTokenInterceptor(token);
                    Channel channel = channelActivity.getChannel();
                    if (channel == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("channel");
                        throw null;
                    }
                    Long id = channel.getId();
                    if (id == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    long longValue = id.longValue();
                    // The channel is read a second time for its hash, and a null hash is sent as
                    // "".
                    Channel currentChannel = channelActivity.getChannel();
                    if (currentChannel == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("channel");
                        throw null;
                    }
                    String hash = currentChannel.getReadOnlyHash();
                    if (hash == null) {
                        hash = "";
                    }
                    // The callback receives the activity, so the request's outcome is handled
                    // there.
                    companion.joinChannel(longValue, true, hash, new JoinChannelCallback(channelActivity));
                    return;
                }
                // Reached only when no saved user text exists. The button is turned back on before
                // the message shows.
                String loginError = channelActivity.getString(R.string.generic_login_error);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(loginError, "getString(R.string.generic_login_error)");
                button.setEnabled(true);
                MediaUtilsKt.snack(channelActivity, loginError);
                return;
            }
            case 1: {
                ChannelActivity channelActivity = (ChannelActivity) this.activity;
                Intent intent = new Intent(channelActivity, DashboardActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A null id or name throws through throwNpe, and no activity starts. A null hash
                // is sent as "".
                Long id = ((ChannelActivity) this.activity).getChannel().getId();
                if (id != null) {
                    long longValue = id.longValue();
                    String hash = ((ChannelActivity) this.activity).getChannel().getReadOnlyHash();
                    if (hash != null) {
                        str = hash;
                    }
                    String name = ((ChannelActivity) this.activity).getChannel().getName();
                    if (name != null) {
                        // PublicChannel takes id, hash, then name. For example, 42, "" and
                        // "general" for a channel with no read-only hash.
                        intent.putExtra("PUBLIC_CHANNEL_EXTRA", new PublicChannel(longValue, str, name));
                        ((ChannelActivity) this.activity).startActivity(intent);
                        return;
                    }
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                    throw null;
                }
                kotlin.jvm.internal.Intrinsics.throwNpe();
                throw null;
            }
            default:
                throw null;
        }
    }

    public ChannelJoinListener(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
