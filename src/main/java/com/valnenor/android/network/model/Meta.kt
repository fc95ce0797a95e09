/*
 * Carries a response status: a nullable ok flag plus optional error text, message text and numeric
 * code.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class Meta(
    @field:Json(name = "ok") val ok: Boolean?,
    @field:Json(name = "error") val error: String?,
    @field:Json(name = "message") val message: String?,
    @field:Json(name = "code") val code: Int?
) : Serializable
