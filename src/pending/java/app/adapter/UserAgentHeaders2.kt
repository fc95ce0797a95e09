package app.adapter

import c.e.a.j.k.h

object UserAgentHeaders : h {
    /**
     * The same User-Agent as AuthorizedHeaders, but with no Authorization header.
     */
    override fun a(): Map<String, String> {
        return mapOf(
            "User-Agent" to "Android"
        )
    }
}
