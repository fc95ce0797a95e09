package app.chat.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.model.tag.Reaction
import app.ui.adapter.ActionSuggestionAdapter
import app.ui.adapter.UserSuggestionAdapter
import app.ui.layout.AnchoredPopup
import com.valnenor.android.R
import com.valnenor.android.network.model.Emoticon
import com.valnenor.android.network.model.User
import kotlin.math.roundToInt

object SuggestionPopups {

    /**
     * Groups emojis into reactions. For instance the same emoji from two users combines into one Reaction holding both users
     * @param emojis a list of emojis
     * @param users list of users that is used to replace the uid in emojis with the user instance
     * @return A list of reactions.
     * */
    fun groupReactions(emojis: List<Emoticon>, users: List<User>): List<Reaction> {
        val reactions = mutableListOf<Reaction>()

        // An emoji whose uid matches no user is dropped. The same user reacting twice with one
        // emoji is added twice.
        for (emoji in emojis) {
            //get user index from user list
            val userIndex = users.indexOfFirst{ it.id == emoji.uid }

            //get reaction index based on emoji value(s)
            val reactionIndex = reactions.indexOfFirst { it.value == emoji.ev }

            //if reaction index and user index is within bounds
            if (reactionIndex > -1 && userIndex > -1) {
                reactions[reactionIndex].users.add(users[userIndex])
            } else if (userIndex > -1) {
                reactions.add(
                    //add new reaction with emoji and user
                    Reaction(emoji.ev ?:"\u2753", mutableListOf(users[userIndex]))
                )
            }
        }

        // sortedWith is stable, so reactions with equal user counts keep their first-seen order.
        return if (reactions.size <= 1) reactions.toList()
        else reactions.sortedWith(ItemCountComparator())
    }

    fun createActionsPopup(context: Context, width: Int, actionsAdapter: ActionSuggestionAdapter): AnchoredPopup {
        val popupView: View = LayoutInflater.from(context).inflate(R.layout.input_suggestions, null)

        val suggestionsRecyclerView: RecyclerView = popupView.findViewById(R.id.suggestions_recyclerview)
        suggestionsRecyclerView.adapter = actionsAdapter

        // Each row is 46 dp, and four rows cap the height at 184 dp. For example, 3 rows at
        // density 3 give 414 px.
        val popupHeight = if(actionsAdapter.viewTypes.size > 4) context.resources.displayMetrics.density.roundToInt() * 184 else actionsAdapter.viewTypes.size * 46 * context.resources.displayMetrics.density.roundToInt()

        return AnchoredPopup(popupView, width, popupHeight, false, 1)
    }

    fun createSuggestionsPopup(context: Context, width: Int, suggestionsAdapter: UserSuggestionAdapter): AnchoredPopup {
        val popupView: View = LayoutInflater.from(context).inflate(R.layout.input_suggestions, null)

        val suggestionsRecyclerView: RecyclerView = popupView.findViewById(R.id.suggestions_recyclerview)
        suggestionsRecyclerView.adapter = suggestionsAdapter

        // This uses the same sizing as the actions popup, counted by filtered users.
        val popupHeight = if(suggestionsAdapter.filteredUsers.size > 4) context.resources.displayMetrics.density.roundToInt() * 184 else suggestionsAdapter.filteredUsers.size * 46 * context.resources.displayMetrics.density.roundToInt()

        return AnchoredPopup(popupView, width, popupHeight, false, AnchoredPopup.NONE)
    }
}
