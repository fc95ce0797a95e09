/*
 * Moshi-mapped JSON body holding a call's hash and its server address.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json

/**
 * The JSON key "server_address" maps to serverAddress through the field annotation.
 */
data class CallPayload(
    @field:Json(name = "hash") val hash: String,
    @field:Json(name = "server_address") val serverAddress: String,
)
