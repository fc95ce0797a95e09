/*
 * Glide headers that send only a User-Agent of "Android", with no Authorization header.
 */
package app.adapter

import com.bumptech.glide.load.model.Headers

object UserAgentHeaders: Headers {
    override fun getHeaders(): Map<String, String> {
        return mapOf(
            Pair("User-Agent", "Android")
        )
    }
}
