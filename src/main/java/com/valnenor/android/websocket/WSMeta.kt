/*
 * Metadata of a WebSocket frame, holding only the nullable api field.
 */
package com.valnenor.android.websocket

import com.squareup.moshi.Json

data class WSMeta(

    @field:Json(name = "api")
    val api: String?
)
