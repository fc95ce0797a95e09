package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Meta

/**
 * "total" decodes apart from "files"; either may be null alone.
 */
data class FileListResponse(
    @Json(name = "meta")
    val meta: Meta?,
    @Json(name = "total")
    val total: Int?,
    @Json(name = "files")
    val files: List<ASFile>?
)
