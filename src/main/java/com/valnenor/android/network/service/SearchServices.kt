/*
 * Declares a search GET where only query is required. A null scope, limit or channel is omitted,
 * and channelId is sent as channel.
 */
package com.valnenor.android.network.service

import com.valnenor.android.network.response.SearchResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchServices {

    @GET("search.query")
    fun search(
            @Query("query") query: String,
            @Query("scope") scope: String?,
            @Query("limit") limit: Int?,
            @Query("channel") channelId: Long?
    ): Call<SearchResponse>
}
