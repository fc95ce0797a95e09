package app.adapter

import app.shared.AppState
import com.bumptech.glide.load.model.Headers

/**
 * Builds headers at request time, so a changed user token applies to later loads.
 */
object AuthHeaderProviderB : Headers {
        override fun getHeaders(): Map<String, String> {
            val token = buildString { append("Bearer ").append(AppState.user.token) }
            return mapOf(
                    ("Authorization" to token),
                    ("User-Agent" to "Android")
            )
        }
}
