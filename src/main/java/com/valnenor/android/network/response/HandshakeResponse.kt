/*
 * Moshi maps the handshake body to this class: an optional meta and a non-null settings object of
 * type HandshakeSettings.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.HandshakeSettings
import com.valnenor.android.network.model.Meta

data class HandshakeResponse(
    @field:Json(name = "meta")
    val meta: Meta?,
    @field:Json(name = "settings")
    val settings: HandshakeSettings
)
