/*
 * Links an emoji value to one message id under a command string.
 */
package com.valnenor.android.websocket.command

import com.squareup.moshi.Json

/**
 * Property emoji serializes as emoji_value, not emoji.
 */
data class WSReactionCommand(@field:Json(name = "command") val command: String,
                             @field:Json(name = "message_id") val messageId: Long,
                             @field:Json(name = "emoji_value") val emoji: String)
