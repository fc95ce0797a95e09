/*
 * Describes the message that another message points to, with its id, author, text, user id and
 * attachments; unlike Message, it reads created_on_ts as a String rather than a Long.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class ParentMessage(
    @field:Json(name = "created_on_ts") val timestamp: String?,
    @field:Json(name = "message_id") val messageId: Long?,
    @field:Json(name = "content") val text: String?,
    @field:Json(name = "user_id") val userId: Long?,
    @field:Json(name = "attachments") val attachments: List<Attachment>?,
    @field:Json(name = "display_name") val author: String?

): Serializable
