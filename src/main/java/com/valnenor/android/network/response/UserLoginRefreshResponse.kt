/*
 * Maps a JSON reply of a non-null "meta" and a nullable string "token".
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta

data class UserLoginRefreshResponse(
    @field:Json(name = "meta") val meta: Meta,
    @field:Json(name = "token") val token: String?
)
