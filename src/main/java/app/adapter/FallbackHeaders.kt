/*
 * Supplies image-request headers carrying only the user agent, without authorization.
 */
package app.adapter

import com.bumptech.glide.load.model.Headers

object FallbackHeaders : Headers {
    override fun getHeaders(): Map<String, String> {
        return mapOf(
            "User-Agent" to "Android"
        )
    }
}
