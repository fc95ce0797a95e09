package com.valnenor.android.websocket.command

import c.i.a.k

/**
 * Two fields; command is sent alongside the auth token.
 */
data class WSAuth(@field:k(name = "command") val command: String,
                  @field:k(name = "auth_token") val authToken: String)
