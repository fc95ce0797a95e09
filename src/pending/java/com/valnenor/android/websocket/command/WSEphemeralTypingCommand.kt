package com.valnenor.android.websocket.command

import c.i.a.k

/**
 * Carries who is typing (userEmail) and the channel the typing is in.
 */
data class WSEphemeralTypingCommand(@field:k(name = "command") val command: String,
                                    @field:k(name = "user_email") val userEmail: String,
                                    @field:k(name = "channel_id") val channelId: Long)
