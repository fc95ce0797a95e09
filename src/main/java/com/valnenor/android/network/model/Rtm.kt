/*
 * Holds the ws endpoint and ws token as non-null strings; unlike the other models here, it is not
 * Serializable.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json

data class Rtm(
    @field:Json(name = "ws_endpoint") val wsEndpoint: String,
    @field:Json(name = "ws_token") val wsToken: String
)
