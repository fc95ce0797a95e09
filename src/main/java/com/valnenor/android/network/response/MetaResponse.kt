/*
 * Holds a JSON reply that carries only its "meta" object, typed non-null.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta

data class MetaResponse(
    @field:Json(name = "meta") val meta: Meta
)
