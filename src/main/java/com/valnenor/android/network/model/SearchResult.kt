/*
 * Represents one search hit: a non-null type string and a list of highlighted strings, plus
 * nullable Message, Action, User and ASFile slots that are each parsed from their own JSON key.
 */
package com.valnenor.android.network.model

import java.io.Serializable
import com.squareup.moshi.Json

data class SearchResult(
    @field:Json(name = "type") val type: String,
    @field:Json(name = "highlighted") val highlighted: List<String>,
    @field:Json(name = "message") val message: Message?,
    @field:Json(name = "action") val action: Action?,
    @field:Json(name = "user") val user: User?,
    @field:Json(name = "file") val file: ASFile?
) : Serializable
