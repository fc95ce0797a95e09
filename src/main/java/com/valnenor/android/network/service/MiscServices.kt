/*
 * Declares the handshake GET, which takes no arguments and carries fixed client identification
 * headers set in the annotation.
 */
package com.valnenor.android.network.service

import com.valnenor.android.network.response.HandshakeResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers

interface MiscServices {

    @GET("handshake")
    @Headers(
            "User-Agent: Android",
            "Client-Type: Android",
            "Client-Version: 1.0.22"
    )
    fun handshake(): Call<HandshakeResponse>
}
