/*
 * Maps a JSON reply with a nullable "meta" and a nullable numeric "message_id".
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta

data class PostMessageResponse(
    @field:Json(name = "meta") val meta: Meta?,
    @field:Json(name = "message_id") val messageId: Long?
)
