/*
 * Maps a JSON reply where both "meta" and the "alerts" list are nullable, so each needs a null
 * check.
 */
package com.valnenor.android.network.response

import com.squareup.moshi.Json
import com.valnenor.android.network.model.Alert
import com.valnenor.android.network.model.Meta

data class UserAlertsResponse(
    @field:Json(name = "meta") val meta : Meta?,
    @field:Json(name = "alerts") val alerts: List<Alert>?
)
