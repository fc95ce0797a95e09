/*
 * Maps a JSON reply of a nullable "meta" and a nullable "user", so either may be missing.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta
import com.valnenor.android.network.model.User

data class UserCreateResponse(
    @field:Json(name = "meta") val meta : Meta?,
    @field:Json(name = "user") val user: User?
)
