/*
 * Parameter values nested inside I18n, decoded by Moshi from snake_case JSON keys such as user_id
 * into nullable camelCase properties.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class I18nParams(
    @field:Json(name = "user_name") val userName: String?,
    @field:Json(name = "user_id") val userId: Long?,
    @field:Json(name = "server_address") val serverAddress: String?,
    @field:Json(name = "call_hash") val callHash: String?
): Serializable
