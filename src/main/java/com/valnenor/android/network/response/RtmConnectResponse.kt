/*
 * Maps a JSON reply of "meta" and "rtm" objects, both typed non-null, so callers read them without
 * null checks.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta
import com.valnenor.android.network.model.Rtm

data class RtmConnectResponse(
    @field:Json(name = "meta") val meta: Meta,
    @field:Json(name = "rtm") val rtm : Rtm
)
