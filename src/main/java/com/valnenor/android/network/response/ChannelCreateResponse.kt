/*
 * Moshi maps the body returned after creating a channel to this class: an optional meta and a
 * channel declared non-null.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.Meta

data class ChannelCreateResponse(
    @field:Json(name = "meta")
    val meta: Meta?,
    @field:Json(name = "channel")
    val channel: Channel
)
