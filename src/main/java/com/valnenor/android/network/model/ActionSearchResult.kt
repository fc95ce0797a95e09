/*
 * Carries one action search hit decoded by Moshi.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * highlighted is read from the JSON key highlight, beside the plain name.
 */
data class ActionSearchResult(
    @field:Json(name = "id") val id: Long?,
    @field:Json(name = "highlight") val highlighted: String?,
    @field:Json(name = "name") val name: String?
): Serializable
