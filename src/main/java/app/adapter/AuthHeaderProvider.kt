/*
 * Gives Glide requests a bearer Authorization header from the current user's token and an Android
 * user agent.
 */
package app.adapter

import app.shared.AppState
import com.bumptech.glide.load.model.Headers

object AuthHeaderProvider : Headers {
    override fun getHeaders(): MutableMap<String, String> {
        return mutableMapOf(Pair("Authorization", "Bearer " + AppState.user.token), Pair("User-Agent", "Android"))
    }
}
