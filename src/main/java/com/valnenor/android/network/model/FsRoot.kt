/*
 * A type and location pair decoded by Moshi; unlike the other models here, both properties are
 * declared non-null.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class FsRoot(
    @field:Json(name = "type") val type: String,
    @field:Json(name = "location") val location: String
): Serializable
