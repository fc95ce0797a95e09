/*
 * Pairs a non-null user id with a read watermark; the watermark is a var, so it can change in
 * place.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class ReadStatus(
    @field:Json(name = "user_id") val userId: Long,
    @field:Json(name = "read_watermark") var watermark: Long
): Serializable
