package app.adapter

import com.bumptech.glide.load.model.Headers

object UserAgentHeaders2 : Headers {
    /**
     * The same User-Agent as AuthorizedHeaders, but with no Authorization header.
     */
    override fun getHeaders(): Map<String, String> {
        return mapOf(
            "User-Agent" to "Android"
        )
    }
}
