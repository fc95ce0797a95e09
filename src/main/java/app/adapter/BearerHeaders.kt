/*
 * Supplies Glide image-request headers: a Bearer Authorization built from AppState's current user
 * token on each call, plus User-Agent Android.
 */
package app.adapter

import app.shared.AppState
import com.bumptech.glide.load.model.Headers

object BearerHeaders : Headers {
        override fun getHeaders(): Map<String, String> {
            val token = buildString { append("Bearer ").append(AppState.user.token) }
            return mapOf(
                    ("Authorization" to token),
                    ("User-Agent" to "Android")
            )
        }
}
