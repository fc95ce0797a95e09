/*
 * Pairs an optional User with mutable start and end positions.
 */
package app.model.tag

import com.valnenor.android.network.model.User

data class TaggedUser(val user: User?, var startPos: Int, var endPos: Int)
