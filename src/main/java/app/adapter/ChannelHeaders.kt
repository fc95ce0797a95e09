package app.adapter

import com.bumptech.glide.load.model.Headers
import app.shared.AppState

/**
 * Same headers as AuthHeaders. The token is read again on each call.
 */
object ChannelHeaders: Headers {
    override fun getHeaders(): Map<String, String> {
        return mapOf(
            Pair("Authorization", "Bearer " + AppState.user.token),
            Pair("User-Agent", "Android")
        )
    }
}
