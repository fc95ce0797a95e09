package com.valnenor.android.websocket

import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.User
import com.squareup.moshi.Json

/**
 * Every field is nullable because each event carries only some keys; absent keys parse as null.
 */
data class WSPayload(
        @Json(name = "message")
        val message: Message?,

        @Json(name = "channel")
        val channel: Channel?,

        @Json(name = "user")
        val user : User?,

        @Json(name = "read_watermark_id")
        val watermark : Long?,

        @Json(name = "user_id")
        val userId : Long?,

        @Json(name = "channel_id")
        val channelId : Long?,

        @Json(name = "unread_count")
        val channelUnreadCount : Int?,

        @Json(name = "total_unread_count")
        val totalUnreadCount : Int?
)
