package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Unlike Message.createdOnTs, created_on_ts is read as a String here, not a Long.
 */
data class ParentMessage(
    @Json(name = "created_on_ts") val timestamp: String?,
    @Json(name = "message_id") val messageId: Long?,
    @Json(name = "content") val text: String?,
    @Json(name = "user_id") val userId: Long?,
    @Json(name = "attachments") val attachments: List<Attachment>?,
    @Json(name = "display_name") val author: String?

): Serializable
