package app.adapter

import app.shared.AppState
import com.bumptech.glide.load.model.Headers

/**
 * The token is read on every call, so a changed AppState.user.token applies to the next request.
 */
object AuthorizedHeaders : Headers {
    override fun getHeaders(): Map<String, String> {
        return mapOf(
            "Authorization" to "Bearer " + AppState.user.token,
            "User-Agent" to "Android"
        )
    }
}
