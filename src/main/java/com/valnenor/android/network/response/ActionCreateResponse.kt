/*
 * Moshi maps the body returned after creating an action to this class: an optional meta and an
 * action declared non-null.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Meta

data class ActionCreateResponse(
    @field:Json(name = "meta")
    val meta: Meta?,
    @field:Json(name = "action")
    val action: Action
)
