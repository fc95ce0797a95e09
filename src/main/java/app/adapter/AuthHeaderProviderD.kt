package app.adapter

import app.shared.AppState
import com.bumptech.glide.load.model.Headers

/**
 * Header map is built fresh per request with the current user's bearer token.
 */
object AuthHeaderProviderD : Headers {
        override fun getHeaders(): Map<String, String> {
            val token = buildString { append("Bearer ").append(AppState.user.token) }
            return mapOf(
                    ("Authorization" to token),
                    ("User-Agent" to "Android")
            )
        }
}
