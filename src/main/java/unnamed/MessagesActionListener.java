/*
 * Handles two actions of a MessagesFragment. Kind 0 sends the text currently in the input field.
 * Kind 1 empties the adapter, slides the fast-forward view down, and sends a WSReadAllCommand over
 * the websocket unless the fragment is read-only. It then asks the network layer for the channel's
 * latest history, which goes to a LatestHistoryCallback built from the view model's page state and
 * message live data.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.MutableLiveData;

import com.squareup.moshi.Moshi;

import app.history.LatestHistoryCallback;
import app.history.PageState;
import app.viewmodel.HistoryViewModel;

import com.valnenor.android.R;
import com.valnenor.android.components.SelectableEditText;
import com.valnenor.android.fragment.MessagesFragment;
import com.valnenor.android.network.ASNetwork;
import com.valnenor.android.network.model.Message;
import com.valnenor.android.websocket.ASWebSocket;
import com.valnenor.android.websocket.command.WSReadAllCommand;

import java.util.List;

public final
class MessagesActionListener implements View.OnClickListener
{
    final
    public Object fragment;

    public MessagesActionListener(int argKind, Object argFragment)
    {
        kind = argKind;
        fragment = argFragment;
    }

    /**
     * Any value other than 0 or 1 throws a NullPointerException on click.
     */
    final
    public int kind;

    @Override
    public final void onClick(View v)
    {
        switch(kind)
        {
            case 0:
                // Falls back to an empty string when there is no activity or no input field, so
                // sendMessage always receives non-null text.
                Editable editable = null;
                Activity activity = ((MessagesFragment) fragment).getActivity();
                if (activity != null) {
                    EditText inputText = (SelectableEditText) activity.findViewById(R.id.input_text);
                    if (inputText != null) {
                        editable = inputText.getText();
                    }
                }
                MessagesFragment.sendMessage(((MessagesFragment) fragment), editable != null ? editable.toString() : "");
                break;
            // items and itemTypes are cleared together. itemTypes then gets the single entry 102
            // while items stays empty, before notifyDataSetChanged redraws the list.
            case 1:
                ((MessagesFragment) fragment).adapter.itemTypes.clear();
                ((MessagesFragment) fragment).adapter.items.clear();
                ((MessagesFragment) fragment).adapter.itemTypes.add(102);
                ((MessagesFragment) fragment).adapter.notifyDataSetChanged();
                // translationY is in pixels: the fast-forward view moves 200 down from its
                // laid-out position over 300 ms.
                ObjectAnimator animator = ObjectAnimator.ofFloat(((MessagesFragment) fragment)._$_findCachedViewById(R.id.messages_fast_forward), "translationY", 200f);
                animator.setDuration(300);
                animator.start();
                WSReadAllCommand readAllCommand = new WSReadAllCommand("ws_all_read_notification", ((MessagesFragment) fragment).channelId);
                // A new Moshi instance is built on each click to serialize the command to JSON.
                Moshi parser = new Moshi.Builder().build();
                String commandJson = parser.adapter(WSReadAllCommand.class).toJson(readAllCommand);
                // When read-only, the command is built but not sent. The history reload below still
                // runs.
                if (!((MessagesFragment) fragment).readOnly) {
                    ASWebSocket.Companion.sendMessage(commandJson);
                }
                // Reload the channel history
                HistoryViewModel viewModel = ((MessagesFragment) fragment).viewModel;
                PageState pageState = viewModel.getState();
                MutableLiveData<List<Message>> messageLiveData = viewModel.getMessageLiveData();
                // Requests 50 history entries for the pageState's channel. LatestHistoryCallback
                // receives the pageState and messageLiveData.
                ASNetwork.Companion.channelHistory(pageState.getChannelId(), 50, 0, "", new LatestHistoryCallback(pageState, messageLiveData));
                break;
            default:
                throw null;
        }
    }
}
