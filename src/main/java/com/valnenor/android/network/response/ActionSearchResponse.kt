/*
 * Moshi maps the search body to this class, placing the JSON "results" array in the property named
 * actions; both fields are nullable.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.ActionSearchResult
import com.valnenor.android.network.model.Meta

data class ActionSearchResponse(
    @field:Json(name = "meta")
    val meta: Meta?,
    @field:Json(name = "results")
    val actions: List<ActionSearchResult>?
)
