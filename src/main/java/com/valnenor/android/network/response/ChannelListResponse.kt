/*
 * Moshi maps the channel list body to this class; both meta and the channels list are declared
 * non-null.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.Meta

data class ChannelListResponse(
    @field:Json(name = "meta") val meta: Meta,
    @field:Json(name = "channels") val channels: List<Channel>
)
