package app.adapter

import app.shared.AppState
import c.e.a.j.k.h

/**
 * The token is read on every call, so a changed AppState.token applies to the next request.
 */
object AuthorizedHeaders : h {
    override fun a(): Map<String, String> {
        return mapOf(
            "Authorization" to "Bearer " + AppState.token,
            "User-Agent" to "Android"
        )
    }
}
