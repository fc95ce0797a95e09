/*
 * Maps a JSON reply of "meta" and "user", both typed non-null, unlike the nullable pair in
 * UserCreateResponse.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta
import com.valnenor.android.network.model.User

data class UserInfoResponse(
    @field:Json(name = "meta") val meta: Meta,
    @field:Json(name = "user") val user: User
)
