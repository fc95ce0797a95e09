/*
 * Declares the Retrofit calls for sign-in, sign-up, verification, token refresh, profile, image,
 * password, alerts and notification settings. Login, sign-up, verification, refresh and image
 * upload carry the same fixed client identification headers, which Retrofit adds only to the
 * methods annotated with them. Most calls post form bodies. The image goes as a multipart part,
 * and the refresh posts no fields at all.
 */
package com.valnenor.android.network.service

import com.valnenor.android.network.response.MetaResponse
import com.valnenor.android.network.response.UserAlertsResponse
import com.valnenor.android.network.response.UserCreateResponse
import com.valnenor.android.network.response.UserInfoResponse
import com.valnenor.android.network.response.UserLoginRefreshResponse
import com.valnenor.android.network.response.UserLoginResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UserServices {

    @FormUrlEncoded
    @POST("oauth.google")
    fun googleAuth(
        @Field("id_token") idToken: String,
        @Field("client_id") clientId: String
    ): Call<UserLoginResponse>

    @FormUrlEncoded
    @Headers(
            "User-Agent: Android",
            "Client-Type: Android",
            "Client-Version: 1.0.22"
    )
    /**
     * remember_me is written into the form as true or false.
     */
    @POST("user.login")
    fun userLogin(
            @Field("user") user: String,
            @Field("password") password: String,
            @Field("remember_me") rememberMe: Boolean
    ): Call<UserLoginResponse>

    @GET("user.alerts")
    fun userAlerts(): Call<UserAlertsResponse>

    @FormUrlEncoded
    @POST("password.update")
    fun updatePassword(
            @Field("user_id") userId: Long,
            @Field("current_password") currentPassword: String,
            @Field("new_password") newPassword: String
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("user.alert.ack")
    fun ackAlert(
        @Field("alert_id") alertId: Long
    ): Call<MetaResponse>

    /**
     * Either value may be null to leave it out, so a caller can change only the name or only the
     * phone.
     */
    @FormUrlEncoded
    @POST("user.profile.set")
    fun updateUserProfile(
            @Field("name") name: String?,
            @Field("phone") phone: String?
    ): Call<UserInfoResponse>

    @Multipart
    @Headers(
            "User-Agent: Android",
            "Client-Type: Android",
            "Client-Version: 1.0.22"
    )
    /**
     * The caller supplies the whole multipart part, including its field name.
     */
    @POST("user.image.set")
    fun setUserImage(@Part part: MultipartBody.Part): Call<MetaResponse>

    @FormUrlEncoded
    @Headers(
            "User-Agent: Android",
            "Client-Type: Android",
            "Client-Version: 1.0.22"
    )
    /**
     * The Kotlin parameter user is sent under the email field.
     */
    @POST("user.create")
    fun userCreate(
            @Field("email") user: String,
            @Field("password") password: String,
            @Field("name") name: String
    ): Call<UserCreateResponse>

    @Headers(
            "Content-Type: application/x-www-form-urlencoded",
            "User-Agent: Android",
            "Client-Type: Android",
            "Client-Version: 1.0.22"
    )
    @POST("user.login.refresh")
    fun userLoginRefresh(): Call<UserLoginRefreshResponse>

    /**
     * notificationOption is sent as a plain number, with no check on its range here.
     */
    @FormUrlEncoded
    @POST("user.notifications.manage")
    fun updateNotificationsPref(
        @Field("notification_option") notificationOption : Int
    ): Call<MetaResponse>

    @FormUrlEncoded
    @Headers(
            "User-Agent: Android",
            "Client-Type: Android",
            "Client-Version: 1.0.22"
    )
    @POST("user.verify")
    fun verifyUser(
            @Field("user") user: String,
            @Field("verify_code") verifyCode: String
    ): Call<MetaResponse>

}
