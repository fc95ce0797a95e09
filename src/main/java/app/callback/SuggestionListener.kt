/*
 * Declares callbacks for a picked suggestion; UserSuggestionClickListener calls onUserPicked with
 * its bound user.
 */
package app.callback

import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Command
import com.valnenor.android.network.model.User

/**
 * Every argument is nullable.
 */
interface SuggestionListener {
    fun onActionPicked(action: Action)
    fun onCommandPicked(command: Command)
    fun onUserPicked(user: User)
}
