/*
 * Declares form posts that register a push token, optionally with the token it replaces, and
 * unregister one. Any null token is left out of the form body.
 */
package com.valnenor.android.network.service

import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface FirebaseServices {

    @FormUrlEncoded
    @POST("firebase.connect")
    fun firebaseConnect(
            @Field("token") token: String?,
            @Field("previous_token") previousToken: String?
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("firebase.disconnect")
    fun firebaseDisconnect(
        @Field("token") token: String?
    ): Call<MetaResponse>
}
