package app.adapter

import c.e.a.j.k.h

/**
 * The same single User-Agent header as UserAgentHeaders, with no token.
 */
object FallbackHeaders : h {
    override fun a(): Map<String, String> {
        return mapOf(
            "User-Agent" to "Android"
        )
    }
}
