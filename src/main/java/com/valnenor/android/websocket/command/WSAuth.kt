/*
 * Maps a command and token to JSON keys command and auth_token.
 */
package com.valnenor.android.websocket.command

import com.squareup.moshi.Json

data class WSAuth(@field:Json(name = "command") val command: String,
                  @field:Json(name = "auth_token") val authToken: String)
