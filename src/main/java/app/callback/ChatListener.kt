package app.callback

import android.widget.PopupWindow
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.ReadStatus
import com.valnenor.android.network.model.User

/**
 * onMessageAction receives numeric action codes, such as 201 from MessageSwipeCallback.
 */
interface ChatListener {
    fun onMessageAction(action: Int, message: Message?)
    /**
     * The user list and its entries may be null.
     */
    fun getChatUsers(): List<User>
    fun onMessageEdited(message: Message?, oldId: String?)
    fun onMessageDeleted(message: Message?)
    fun onDraftChanged(text: String?)
    fun onPopupShown(id: Long, popupWindow: PopupWindow?)
    fun onLinkClicked(first: String?, second: String?)
    fun onSearchQuery(text: String?)
    fun getReadStatuses(): List<ReadStatus>
    fun onChatScrolled(id: Long)
    fun onMentionClicked(text: String?)
}
