/*
 * One command entry decoded by Moshi, with each JSON key filling the property of the same name.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Every property is nullable, so a key missing from the JSON stays null and callers must check
 * before use.
 */
data class Command(
    @field:Json(name = "command") val command: String?,
    @field:Json(name = "result") val result: String?,
    @field:Json(name = "hasParams") val hasParams: Boolean?,
    @field:Json(name = "level") val level: Int?,
    @field:Json(name = "description") val description: String?
): Serializable
