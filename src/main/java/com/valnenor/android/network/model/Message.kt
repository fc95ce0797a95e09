package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Every field is nullable, so a payload missing any key still decodes. Content is Any? so Moshi
 * keeps whatever JSON shape arrives (string, object, list). Emoticons is var so reactions can be
 * replaced in place.
 */
data class Message(
    @Json(name = "id") val id: Long?,
    @Json(name = "user_id") val userId: Long?,
    @Json(name = "channel_id") val channelId: Long?,
    @Json(name = "channel_name") val channelName: String?,
    @Json(name = "display_name") val author: String?,
    @Json(name = "content") val content: Any?,
    @Json(name = "attachments") val attachments: List<Attachment>?,
    @Json(name = "message_type") val type: Int?,
    @Json(name = "one_one") val isDirectMessage: Boolean?,
    @Json(name = "parent_message") val parentMessage: ParentMessage?,
    @Json(name = "emoticons") var emoticons: List<Emoticon>?,
    @Json(name = "is_edited") val edited: Boolean?,
    @Json(name = "is_deleted") val deleted: Boolean?,
    @Json(name = "created_on") val createdOn: String?,
    @Json(name = "created_on_ts") val createdOnTs: Long?
) : Serializable{

    /**
     * Builds a message composed locally, before the server assigns one: id is -1, emoticons start
     * empty, and type, edited, deleted and createdOn stay null.
     */
    constructor(channelId: Long, author: String, userId: Long, message:String, parentMessage: ParentMessage?, attachments: List<Attachment>, createdOnTs: Long) :
            this(-1, userId, channelId, null, author, message, attachments, null, null, parentMessage, ArrayList<Emoticon>(), null, null, null, createdOnTs)
}
