/*
 * Maps a JSON reply of "meta", a string "token" and "user", all three nullable, so each is read
 * with a null check.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta
import com.valnenor.android.network.model.User

data class UserLoginResponse(
    @field:Json(name = "meta") val meta: Meta?,
    @field:Json(name = "token") val token: String?,
    @field:Json(name = "user") val user: User?
)
