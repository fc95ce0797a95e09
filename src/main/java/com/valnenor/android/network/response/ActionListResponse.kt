/*
 * Moshi maps the action list body to this class; meta and the actions list may both be absent, so
 * callers must handle null.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Meta

data class ActionListResponse(
    @field:Json(name = "meta")
    val meta: Meta?,
    @field:Json(name = "actions")
    val actions: List<Action>?
)
