package app.model.tag

import com.valnenor.android.network.model.User

/**
 * The reaction value may be null.
 */
data class Reaction(
    val value: String?,
    var users: MutableList<User>
)
