package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * All fields nullable, so a missing key decodes as null.
 */
data class Meta(
    @Json(name = "ok") val ok: Boolean?,
    @Json(name = "error") val error: String?,
    @Json(name = "message") val message: String?,
    @Json(name = "code") val code: Int?
) : Serializable
