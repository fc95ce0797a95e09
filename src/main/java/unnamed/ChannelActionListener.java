/*
 * Forwards clicks on a channel row to the callback of its ChannelViewHolder, picking the callback
 * method from the action number given at construction.
 */
package unnamed;

import android.view.View;

import app.adapter.ChannelViewHolder;

import com.valnenor.android.network.model.Channel;

/**
 * Click listener for channel actions
 */
public final
class ChannelActionListener implements View.OnClickListener
{
    final
    public Object owner;

    final
    public Object channel;

    public ChannelActionListener(int argAction, Object argOwner, Object argChannel)
    {
        action = argAction;
        this.owner = argOwner;
        this.channel = argChannel;
    }

    /**
     * 0 sends the channel's public URL to onPublicUrlClicked, 1 passes the Channel to
     * onChannelClicked, and 2 passes it to onChannelLongClicked. Any other value throws a
     * NullPointerException.
     */
    final
    public int action;

    @Override
    public final void onClick(View v)
    {
        switch(action)
        {
            case 0:
                ((ChannelViewHolder)owner).getCallback().onPublicUrlClicked(((Channel)channel).getPublicUrl());
                break;
            case 1:
                ((ChannelViewHolder)owner).getCallback().onChannelClicked(((Channel)channel));
                break;
            case 2:
                ((ChannelViewHolder)owner).getCallback().onChannelLongClicked(((Channel)channel));
                break;
            default:
                throw null;
        }
    }
}
