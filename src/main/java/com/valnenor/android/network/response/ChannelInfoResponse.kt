/*
 * Moshi maps the channel info body to this class; unlike most of the sibling responses, meta is
 * declared non-null alongside the channel.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.Meta

data class ChannelInfoResponse(
    @field:Json(name = "meta")
    val meta: Meta,
    @field:Json(name = "channel")
    val channel: Channel
)
