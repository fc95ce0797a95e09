package app.callback

import com.valnenor.android.network.model.User

/**
 * onRoleChosen carries an Int role beside two Long values.
 */
interface MemberListener {
    fun onKickRequested(channelId: Long, user: User)
    fun onRoleChosen(channelId: Long, userId: Long, role: Int)
}
