package app.adapter

import app.shared.AppState
import com.bumptech.glide.load.model.Headers

/**
 * The user's token is read each call, never cached in this object.
 */
object AuthHeaderProviderE : Headers {
        override fun getHeaders(): Map<String, String> {
            val token = buildString { append("Bearer ").append(AppState.user.token) }
            return mapOf(
                    ("Authorization" to token),
                    ("User-Agent" to "Android")
            )
        }
}
