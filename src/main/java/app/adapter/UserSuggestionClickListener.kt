/*
 * Passes the suggested user of a clicked row to the holder's callback as the picked user.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.User

class UserSuggestionClickListener(private val holder: UserSuggestionViewHolder, private val user: User) : View.OnClickListener {

    override fun onClick(v: View) {
        holder.callback.onUserPicked(user)
    }
}
