package app.callback

import android.view.View
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.User

/**
 * onUserClicked takes a View alongside the user.
 */
interface MessageClickListener {
    fun onMessageSelected(message: Message)
    fun onFileClicked(fileName: ASFile)
    fun onActionClicked(action: Action)
    fun onUserClicked(user: User, imageUrl: View)
    fun onPositionClicked(position: Int)
}
