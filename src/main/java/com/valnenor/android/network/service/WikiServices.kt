/*
 * Declares wiki preview and fetch calls that return raw unparsed bodies for the caller to read and
 * close.
 */
package com.valnenor.android.network.service

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface WikiServices {

    /**
     * channelResource is appended right after the method name without percent-encoding, so it must
     * arrive already encoded.
     */
    @POST("wiki.preview{channelresource}")
    fun wikiPreview(
            @Path("channelresource", encoded = true) channelResource: String,
            @Body body: RequestBody
    ): Call<ResponseBody>

    @GET("wiki.get{channelresource}")
    fun wikiGet(
            @Path("channelresource", encoded = true) channelResource: String
    ): Call<ResponseBody>
}
