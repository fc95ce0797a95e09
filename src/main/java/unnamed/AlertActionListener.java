/*
 * Forwards a tap on an alert to the callback of the owning AlertViewHolder. Action 0 reports the
 * alert's action id and channel id; action 1 reports its message id and channel id. Both ids are
 * read from the Alert and must be non-null, or the click ends in a NullPointerException before the
 * callback runs.
 */
package unnamed;

import android.view.View;

import app.adapter.AlertViewHolder;

import com.valnenor.android.network.model.Alert;

/**
     * Set up listeners for alert actions
     */
    public final
class AlertActionListener implements View.OnClickListener
{
    final
    public Object owner;

    final
    public Object alert;

    public AlertActionListener(int argAction, Object argOwner, Object argAlert)
    {
        action = argAction;
        this.owner = argOwner;
        this.alert = argAlert;
    }

    /**
     * 0 for an action alert, 1 for a message alert. Other values throw on click.
     */
    public final int action;

    @Override
    public final void onClick(View v)
    {
        switch(action)
        {
            case 0:
            {
                // Both ids are checked before the callback is fetched, so a missing id never
                // reaches onActionAlertClicked.
                Long actionId = ((Alert)alert).getActionId();
                if (actionId == null) {
                    throw null;
                }
                Long channelId = ((Alert)alert).getChannelId();
                if (channelId == null) {
                    throw null;
                }
                ((AlertViewHolder)this.owner).getCallback().onActionAlertClicked(actionId, channelId);
                break;
            }
            case 1:
            {
                Long messageId = ((Alert)alert).getMessageId();
                if (messageId == null) {
                    throw null;
                }
                Long channelId = ((Alert)alert).getChannelId();
                if (channelId == null) {
                    throw null;
                }
                ((AlertViewHolder)this.owner).getCallback().onMessageAlertClicked(messageId, channelId);
                break;
            }
            default:
                throw null;
        }
    }
}
