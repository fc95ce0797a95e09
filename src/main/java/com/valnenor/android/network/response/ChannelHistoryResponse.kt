/*
 * Moshi maps a page of channel messages to this class; every field is nullable, so absent keys
 * decode to null.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.Meta

/**
 * Flags pair with cursors by suffix: has_more goes with next_cursor, and has_more_newer goes with
 * next_cursor_newer.
 */
data class ChannelHistoryResponse(
    @field:Json(name = "meta")
    val meta: Meta?,
    @field:Json(name = "messages")
    val messages: List<Message>?,
    @field:Json(name = "has_more")
    val hasMore: Boolean?,
    @field:Json(name = "has_more_newer")
    val hasMoreNewer: Boolean?,
    @field:Json(name = "next_cursor")
    val nextCursor: String?,
    @field:Json(name = "next_cursor_newer")
    val nextCursorNewer: String?
)
