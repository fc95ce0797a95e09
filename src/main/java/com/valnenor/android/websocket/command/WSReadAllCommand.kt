/*
 * Pairs a command with one channel id, keyed command and channel_id.
 */
package com.valnenor.android.websocket.command

import com.squareup.moshi.Json

data class WSReadAllCommand(@field:Json(name = "command") val command: String,
                            @field:Json(name = "channel_id") val channelId: Long)
