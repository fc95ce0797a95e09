/*
 * Declares one form post that asks for password recovery, sending the email argument under the
 * opt_email field.
 */
package com.valnenor.android.network.service

import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface PasswordServices {

    @FormUrlEncoded
    @POST("password.recover")
    fun passwordRecover(
        @Field("opt_email") email: String
    ): Call<MetaResponse>
}
