package com.valnenor.android.network.model

import java.io.Serializable
import com.squareup.moshi.Json

/**
 * Message, action, user and file are each nullable, so a reader must handle null for any of them.
 */
data class SearchResult(
    @Json(name = "type") val type: String,
    @Json(name = "highlighted") val highlighted: List<String>,
    @Json(name = "message") val message: Message?,
    @Json(name = "action") val action: Action?,
    @Json(name = "user") val user: User?,
    @Json(name = "file") val file: ASFile?
) : Serializable
