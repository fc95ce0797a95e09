/*
 * Pairs an attachment's type with its content.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class Attachment(
    @field:Json(name = "ctp") val type: String?,
    @field:Json(name = "content") val content: AttachmentContent,
    val isLocal: Boolean
): Serializable
