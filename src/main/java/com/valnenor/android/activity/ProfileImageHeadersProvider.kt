package com.valnenor.android.activity

import app.shared.AppState

import com.bumptech.glide.load.model.Headers

/**
 * Reads the token on each request, so uploads and refreshes apply without a new GlideUrl.
 */
object ProfileImageHeadersProvider : Headers {

    override fun getHeaders(): MutableMap<String, String> {
        return mutableMapOf(
            "Authorization" to "Bearer ${AppState.user.token}",
            "User-Agent" to "Android"
        )
    }
}
