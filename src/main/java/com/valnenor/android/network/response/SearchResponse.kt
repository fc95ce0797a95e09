/*
 * Maps the JSON "results" array into searchResults, a list typed non-null, beside a nullable
 * "meta" object.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta
import com.valnenor.android.network.model.SearchResult

data class SearchResponse(
    @field:Json(name = "meta") val meta : Meta?,
    @field:Json(name = "results") val searchResults: List<SearchResult>
)
