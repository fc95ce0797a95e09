/*
 * A message key with an optional count and parameters, decoded by Moshi; the nested "params"
 * object decodes as I18nParams.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class I18n(
    @field:Json(name = "key") val key: String?,
    @field:Json(name = "count") val count: Int?,
    @field:Json(name = "params") val params: I18nParams?
): Serializable
