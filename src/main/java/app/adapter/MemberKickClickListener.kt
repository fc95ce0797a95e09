/*
 * On click, asks the holder's MemberListener to kick a user, passing the stored userId and User
 * together.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.User

class MemberKickClickListener(val holder: ChannelMemberViewHolder, val userId: Long, val user: User): View.OnClickListener {
    override fun onClick(v: View?) {
        holder.callback.onKickRequested(userId, user)
    }
}
