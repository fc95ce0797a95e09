package com.valnenor.android.websocket.command

import c.i.a.k

/**
 * Identifies the message by id and carries the emoji value to apply.
 */
data class WSReactionCommand(@field:k(name = "command") val command: String,
                             @field:k(name = "message_id") val messageId: Long,
                             @field:k(name = "emoji_value") val emoji: String)
