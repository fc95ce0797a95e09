package app.adapter

import com.bumptech.glide.load.model.Headers
import app.shared.AppState

/**
 * AppState.user.token is read on each getHeaders call, not stored when the object is created.
 */
object AuthHeaders: Headers {
    override fun getHeaders(): Map<String, String> {
        return mapOf(
            Pair("Authorization", "Bearer " + AppState.user.token),
            Pair("User-Agent", "Android")
        )
    }
}
