package com.valnenor.android.websocket

import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.User
import com.squareup.moshi.Json

/**
 * Fields a WebSocket frame payload may carry: message, channel and user objects, a read watermark,
 * ids and unread counts. Each is nullable, so a frame may omit any of them. The Json names map the
 * snake_case keys to these properties, for example read_watermark_id to watermark.
 */
data class WSPayload(
        @field:Json(name = "message")
        val message: Message?,

        @field:Json(name = "channel")
        val channel: Channel?,

        @field:Json(name = "user")
        val user : User?,

        @field:Json(name = "read_watermark_id")
        val watermark : Long?,

        @field:Json(name = "user_id")
        val userId : Long?,

        @field:Json(name = "channel_id")
        val channelId : Long?,

        @field:Json(name = "unread_count")
        val channelUnreadCount : Int?,

        @field:Json(name = "total_unread_count")
        val totalUnreadCount : Int?
)
