/*
 * Holds one chat message parsed from JSON, with each property bound to its JSON key through
 * Moshi's field-level Json names and every property nullable. Only emoticons is a var, so it can
 * be replaced after construction, and Serializable lets the whole object, including its nested
 * models, be passed as one value.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class Message(
    @field:Json(name = "id") val id: Long?,
    @field:Json(name = "user_id") val userId: Long?,
    @field:Json(name = "channel_id") val channelId: Long?,
    @field:Json(name = "channel_name") val channelName: String?,
    @field:Json(name = "display_name") val author: String?,
    @field:Json(name = "content") val content: Any?,
    @field:Json(name = "attachments") val attachments: List<Attachment>?,
    @field:Json(name = "message_type") val type: Int?,
    @field:Json(name = "one_one") val isDirectMessage: Boolean?,
    @field:Json(name = "parent_message") val parentMessage: ParentMessage?,
    @field:Json(name = "emoticons") var emoticons: List<Emoticon>?,
    @field:Json(name = "is_edited") val edited: Boolean?,
    @field:Json(name = "is_deleted") val deleted: Boolean?,
    @field:Json(name = "created_on") val createdOn: String?,
    @field:Json(name = "created_on_ts") val createdOnTs: Long?
) : Serializable{

    /**
     * Builds a message from local values. It sets id to -1 and uses an empty mutable list for
     * emoticons. Channel name, type, direct-message flag, edited, deleted and createdOn stay null,
     * and the String message becomes content.
     */
    constructor(channelId: Long, author: String, userId: Long, message:String, parentMessage: ParentMessage?, attachments: List<Attachment>, createdOnTs: Long) :
            this(-1, userId, channelId, null, author, message, attachments, null, null, parentMessage, ArrayList<Emoticon>(), null, null, null, createdOnTs)
}
