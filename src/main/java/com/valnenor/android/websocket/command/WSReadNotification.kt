/*
 * Points a command at one message in one channel, both ids as Long values.
 */
package com.valnenor.android.websocket.command

import com.squareup.moshi.Json

data class WSReadNotification(@field:Json(name = "command") val command: String,
                              @field:Json(name = "message_id") val messageId: Long,
                              @field:Json(name = "channel_id") val channelId: Long)
