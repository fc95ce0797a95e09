/*
 * Pairs an optional Action with mutable start and end positions.
 */
package app.model.tag

import com.valnenor.android.network.model.Action

data class TaggedAction(val action: Action?, var startPos: Int, var endPos: Int)
