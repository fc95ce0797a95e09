/*
 * Maps a user id to a display name, both of them non-null.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class ReadUser(
    @field:Json(name = "user_id") val id: Long,
    @field:Json(name = "display_name") val name: String
): Serializable
