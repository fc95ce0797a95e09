package app.callback

import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Command
import com.valnenor.android.network.model.User

/**
 * Every argument is nullable.
 */
interface ActionListener {
    fun onActionPerformed(message: Action)
    fun onCommand(command: Command)
    fun onUserAction(userName: User)
}
