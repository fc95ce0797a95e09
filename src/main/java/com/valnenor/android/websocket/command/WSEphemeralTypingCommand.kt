/*
 * Shapes a command that names a user by email and a channel by id.
 */
package com.valnenor.android.websocket.command

import com.squareup.moshi.Json

data class WSEphemeralTypingCommand(@field:Json(name = "command") val command: String,
                                    @field:Json(name = "user_email") val userEmail: String,
                                    @field:Json(name = "channel_id") val channelId: Long)
