package com.valnenor.android.websocket.command

import c.i.a.k

/**
 * Carries both the message id and the id of its channel.
 */
data class WSReadNotification(@field:k(name = "command") val command: String,
                              @field:k(name = "message_id") val messageId: Long,
                              @field:k(name = "channel_id") val channelId: Long)
