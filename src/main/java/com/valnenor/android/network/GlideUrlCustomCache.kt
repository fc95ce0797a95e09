package com.valnenor.android.network

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers

/**
 * Sends the token as the query parameter [tokenName]; the cache key leaves it out, so cached images
 * outlive a new session token.
 */
class GlideUrlCustomCache(private val url: String, tokenName: String, token: String?, headers: Headers) :
    GlideUrl("$url${if (url.contains('?')) '&' else '?'}$tokenName=${token ?: ""}", headers) {

    override fun getCacheKey(): String = url
}
