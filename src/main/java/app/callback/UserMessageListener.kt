package app.callback

import com.valnenor.android.network.model.User

/**
 * onMessageStatus carries an Int state beside two Long values.
 */
interface UserMessageListener {
    fun onUserMessage(id: Long, user: User)
    fun onMessageStatus(first: Long, second: Long, state: Int)
}
