/*
 * Declares a single argument-free GET to rtm.connect returning an RtmConnectResponse.
 */
package com.valnenor.android.network.service

import com.valnenor.android.network.response.RtmConnectResponse
import retrofit2.Call
import retrofit2.http.GET

interface RtmServices {

    @GET("rtm.connect")
    fun rtmConnect(): Call<RtmConnectResponse>
}
