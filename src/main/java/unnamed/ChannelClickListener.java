/*
 * Handles clicks for the channel screen. The int kind picks the action, and the held Object is
 * cast to ChannelActivity only when a click arrives. Kind 0 passes false to setInputFilesVisible.
 * Kind 1 switches the toolbar into search mode: it hides the usual controls, wires the search back
 * button and field, brings up the keyboard, fades the toolbar background and pushes a
 * SearchFragment over the channel.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.ui.listener.ChannelSearchTouchListener;

import com.valnenor.android.R;
import com.valnenor.android.activity.ChannelActivity;
import com.valnenor.android.fragment.SearchFragment;
import com.valnenor.android.network.model.Channel;

import java.util.ArrayList;

/**
 * Kind 0 shows the media and file buttons again. Kind 1 opens the channel search; closeSearch
 * undoes each of its steps.
 */
public final class ChannelClickListener
        implements View.OnClickListener {
    /**
     * Set once in the constructor and read on every click; only 0 and 1 lead to an action.
     */
    public final int kind;
    /**
     * Stored as Object and cast on each click, so a wrong type fails only when the view is tapped,
     * with a ClassCastException.
     */
    public final Object activity;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ((ChannelActivity) this.activity).setInputFilesVisible(false);
                return;
            }
            case 1: {
                ChannelActivity channelActivity = (ChannelActivity) this.activity;
                // These five controls are hidden so the search back button and field can take
                // their place in the toolbar.
                channelActivity.findViewById(R.id.channel_search_button).setVisibility(View.GONE);
                channelActivity.findViewById(R.id.channel_title).setVisibility(View.GONE);
                channelActivity.findViewById(R.id.channel_back_button).setVisibility(View.GONE);
                channelActivity.findViewById(R.id.channel_call).setVisibility(View.GONE);
                channelActivity.findViewById(R.id.channel_alert_badge).setVisibility(View.GONE);

                View backButton = channelActivity.findViewById(R.id.channel_search_back_button);
                backButton.setVisibility(View.VISIBLE);
                // A new close listener, bound to this activity, is set each time the search opens.
                backButton.setOnClickListener(new app.ui.listener.ChannelSearchCloseListener(channelActivity));

                EditText searchField = channelActivity.findViewById(R.id.channel_search_field);
                searchField.setOnTouchListener(new ChannelSearchTouchListener(channelActivity));
                searchField.setVisibility(View.VISIBLE);
                // Focus is requested before showSoftInput, which only opens the keyboard for the
                // view that has focus.
                searchField.requestFocus();
                InputMethodManager imm = (InputMethodManager) channelActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchField, 0);

                // The toolbar background must be a TransitionDrawable; closeSearch reverses it.
                ((TransitionDrawable) channelActivity.findViewById(R.id.channel_toolbar).getBackground()).startTransition(300);

                // The search covers only the current channel: the list holds that one channel.
                ArrayList<Channel> channels = new ArrayList<>();
                channels.add(channelActivity.getChannel());
                // Adding the fragment instead of replacing keeps the channel view under the
                // overlay. The back-stack entry lets Back pop the search, and
                // commitAllowingStateLoss still commits if the activity has already saved its
                // state.
                channelActivity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.overlay_fragment_container, SearchFragment.Companion.newInstance(channels, true))
                        .addToBackStack(SearchFragment.class.getName())
                        .commitAllowingStateLoss();
                return;
            }
            default:
                throw null;
        }
    }

    public ChannelClickListener(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
