package com.valnenor.android.websocket.command

import c.i.a.k

/**
 * Carries the whole channel's id rather than any single message id.
 */
data class WSReadAllCommand(@field:k(name = "command") val command: String,
                            @field:k(name = "channel_id") val channelId: Long)
