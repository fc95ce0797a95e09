/*
 * One incoming WebSocket frame as parsed by Moshi: event name, metadata, untyped payload.
 */
package com.valnenor.android.websocket

import com.squareup.moshi.Json

data class WSFrame(

    @field:Json(name = "event")
    val event: String?,

    @field:Json(name = "meta")
    val meta: WSMeta?,

    @field:Json(name = "payload")
    val payload: Any?
)
