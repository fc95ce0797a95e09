/*
 * Callback contract between chat views and their host. It pushes message actions, reactions, menu
 * requests and opened links, images and attachments out to the host. It also pulls the chat's
 * users and read statuses back in through two getters.
 */
package app.callback

import android.widget.PopupWindow
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.ReadStatus
import com.valnenor.android.network.model.User

interface ChatListener {
    /**
     * action is a bare Int code; MessageSwipeCallback sends 201 for a swiped message.
     */
    fun onMessageAction(action: Int, message: Message?)
    fun getChatUsers(): List<User>
    fun onReactionPicked(message: Message?, emoji: String?)
    fun onMessageMenuRequested(message: Message?)
    fun onAttachmentOpened(path: String?)
    fun onDirectMessageRequested(userId: Long, popupWindow: PopupWindow?)
    fun onMeetingLinkClicked(meetingId: String?, serverAddress: String?)
    fun onImageOpened(url: String?)
    fun getReadStatuses(): List<ReadStatus>
    fun onMessageSeen(messageId: Long)
    fun onLinkOpened(url: String?)
}
