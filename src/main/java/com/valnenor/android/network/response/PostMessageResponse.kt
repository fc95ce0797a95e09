package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta

/**
 * Both fields are nullable, so callers must check messageId before use.
 */
data class PostMessageResponse(
    @Json(name = "meta") val meta: Meta?,
    @Json(name = "message_id") val messageId: Long?
)
