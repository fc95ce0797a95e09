/*
 * Describes one alert decoded by Moshi, pointing at a message or action within a channel.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * id is the only non-nullable property.
 */
data class Alert(
    @field:Json(name = "alert_id") val id: Long,
    @field:Json(name = "alert_type") val type: Int?,
    @field:Json(name = "from") val authors: List<User>?,
    @field:Json(name = "message_id") val messageId: Long?,
    @field:Json(name = "action_id") val actionId: Long?,
    @field:Json(name = "alert_text") val text: String?,
    @field:Json(name = "channel_id") val channelId: Long?,
    @field:Json(name = "is_read") val isRead: Boolean?,
    @field:Json(name = "created_on_ts") val createdOnTs: Long?
): Serializable {

    /**
     * Builds an alert in code from a channel, message and text. id is set to 0, and type, authors,
     * actionId, isRead and createdOnTs are set to null.
     */
    constructor(channelId: Long, messageId: Long, text: String?) : this(0, null, null, messageId, null, text, channelId, null, null)
}
