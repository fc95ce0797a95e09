/*
 * Carries one bot message decoded by Moshi.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * message is read from bot_message, and i18n nests an I18n value.
 */
data class BotMessage(
    @field:Json(name = "type") val type: Int?,
    @field:Json(name = "bot_message") val message: String?,
    @field:Json(name = "i18n") val i18n: I18n?
): Serializable
