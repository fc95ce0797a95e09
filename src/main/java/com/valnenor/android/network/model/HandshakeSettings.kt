/*
 * A group of keys, flags and an address decoded by Moshi, with each JSON key filling the nullable
 * String property of the same name.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * recaptchaEnabled arrives as a String rather than a Boolean, so callers must read its text to
 * decide whether the flag is on.
 */
data class HandshakeSettings(
        @field:Json(name = "giphyKey") val giphyKey: String?,
        @field:Json(name = "recaptchaEnabled") val recaptchaEnabled: String?,
        @field:Json(name = "recaptchaV2SiteKey") val recaptchaV2SiteKey: String?,
        @field:Json(name = "recaptchaV3SiteKey") val recaptchaV3SiteKey: String?,
        @field:Json(name = "recaptchaAndroidSiteKey") val recaptchaAndroidSiteKey: String?,
        @field:Json(name = "wrtcServerAddress") val wrtcServerAddress: String?,
): Serializable
