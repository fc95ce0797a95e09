/*
 * Required meta plus a payload typed Any?, which Moshi decodes into generic maps, lists or
 * primitives.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta

data class MetaPayloadResponse(
    @field:Json(name = "meta")
    val meta: Meta,
    @field:Json(name = "payload")
    val payload: Any?
)
