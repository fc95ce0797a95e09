/*
 * Gives Glide image requests the current AppState user's bearer token and an Android User-Agent,
 * built fresh per call.
 */
package com.valnenor.android.activity

import app.shared.AppState

import com.bumptech.glide.load.model.Headers

object AuthHeadersProvider : Headers {

    override fun getHeaders(): MutableMap<String, String> {
        return mutableMapOf(
            "Authorization" to "Bearer ${AppState.user.token}",
            "User-Agent" to "Android"
        )
    }
}
