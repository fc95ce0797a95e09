/*
 * An emoticon entry decoded by Moshi; the JSON key "dn" fills name, and all three properties are
 * nullable.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class Emoticon(
    @field:Json(name = "dn") val name: String?,
    @field:Json(name = "ev") val ev: String?,
    @field:Json(name = "uid") val uid: Long?
): Serializable
