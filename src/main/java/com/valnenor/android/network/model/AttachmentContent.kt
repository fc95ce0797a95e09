/*
 * Holds the details of one attachment as Moshi decodes them, with link fields such as url and
 * favicon and file fields such as path, size and hasThumb.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * fileName is read from the JSON key file.
 */
data class AttachmentContent(
    @field:Json(name = "title") val title: String?,
    @field:Json(name = "description") val description: String?,
    @field:Json(name = "favicon") val favicon: String?,
    @field:Json(name = "url") val url: String?,
    @field:Json(name = "path") val path: String?,
    @field:Json(name = "file") val fileName: String?,
    @field:Json(name = "size") val size: Long?,
    @field:Json(name = "has_thumb") val hasThumb: Boolean?
): Serializable
