package app.adapter

import app.shared.AppState
import com.bumptech.glide.load.model.Headers

object BearerHeaderProvider : Headers {
    override fun getHeaders(): MutableMap<String, String> {
        // The map is rebuilt per call, so the current session token is always used.
        return mutableMapOf(Pair("Authorization", "Bearer " + AppState.user.token), Pair("User-Agent", "Android"))
    }
}
