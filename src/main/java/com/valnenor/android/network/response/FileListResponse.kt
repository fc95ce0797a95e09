/*
 * Moshi maps the file listing to this class: an optional meta, an optional count read from
 * "total", and an optional list of files.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Meta

data class FileListResponse(
    @field:Json(name = "meta")
    val meta: Meta?,
    @field:Json(name = "total")
    val total: Int?,
    @field:Json(name = "files")
    val files: List<ASFile>?
)
