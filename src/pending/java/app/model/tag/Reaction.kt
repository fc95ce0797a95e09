package app.model.tag

import com.valnenor.android.network.model.User

/**
 * Both the reaction value and its user list may be null.
 */
data class Reaction(
    val value: String?,
    var users: List<User>?
)
