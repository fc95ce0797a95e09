package app.adapter

import app.shared.AppState
import com.bumptech.glide.load.model.Headers

/**
 * Bearer token is fetched per call rather than captured when the object loads.
 */
object AuthHeaderProviderC : Headers {
        override fun getHeaders(): Map<String, String> {
            val token = buildString { append("Bearer ").append(AppState.user.token) }
            return mapOf(
                    ("Authorization" to token),
                    ("User-Agent" to "Android")
            )
        }
}
