/*
 * Moshi maps the result of a channel invite to this class, carrying an optional meta and an
 * optional list of users.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Meta
import com.valnenor.android.network.model.User

data class ChannelInviteResponse(
    @field:Json(name = "meta") val meta: Meta?,
    @field:Json(name = "users") val users: List<User>?
)
