package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.Meta

/**
 * The two cursor and flag pairs decode independently, and any of them may be null.
 */
data class ChannelHistoryResponse(
    @Json(name = "meta")
    val meta: Meta?,
    @Json(name = "messages")
    val messages: List<Message>?,
    @Json(name = "has_more")
    val hasMore: Boolean?,
    @Json(name = "has_more_newer")
    val hasMoreNewer: Boolean?,
    @Json(name = "next_cursor")
    val nextCursor: String?,
    @Json(name = "next_cursor_newer")
    val nextCursorNewer: String?
)
