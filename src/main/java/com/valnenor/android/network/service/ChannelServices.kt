/*
 * Declares the Retrofit calls for channel lifecycle, membership, roles, settings, history and
 * pinning. Most of them post a form body keyed by channel_id and return either the channel payload
 * or a bare MetaResponse. Three methods share the channel.update path, each sending channel_id
 * plus exactly one setting, so a caller changes one flag per request. Nullable parameters are
 * dropped from the request when null, and each Call runs only when executed or enqueued.
 */
package com.valnenor.android.network.service

import com.valnenor.android.network.response.ChannelCreateResponse
import com.valnenor.android.network.response.ChannelHistoryResponse
import com.valnenor.android.network.response.ChannelInfoResponse
import com.valnenor.android.network.response.ChannelInviteResponse
import com.valnenor.android.network.response.ChannelListResponse
import com.valnenor.android.network.response.MetaResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChannelServices {

    /**
     * allow_join is passed here as a String, while updateAllowJoin sends it as an Int. users and
     * copy_from_channel_id are omitted when null.
     */
    @FormUrlEncoded
    @POST("channel.create")
    fun channelCreate(
            @Field("channel_name") channelName: String,
            @Field("users") users: String?,
            @Field("copy_from_channel_id") copyFromChannelId: Long?,
            @Field("allow_join") allowJoin: String
    ): Call<ChannelCreateResponse>

    @FormUrlEncoded
    @POST("channel.update")
    fun updateAllowJoin(
            @Field("channel_id") channelId: Long,
            @Field("allow_join") allowJoin: Int
    ): Call<ChannelCreateResponse>

    @FormUrlEncoded
    @POST("channel.update")
    fun updateAllowExternalRead(
        @Field("channel_id") channelId: Long,
        @Field("allow_external_read") allowExternalRead: Int
    ): Call<ChannelCreateResponse>

    @FormUrlEncoded
    @POST("channel.update")
    fun updateRequireJoinApproval(
        @Field("channel_id") channelId: Long,
        @Field("require_join_approval") requireJoinApproval: Int
    ): Call<ChannelCreateResponse>

    /**
     * The Boolean is written into the query as its text form, true or false.
     */
    @GET("channel.list")
    fun channelList(
        @Query("exclude_closed") excludeClosedChannels: Boolean
    ): Call<ChannelListResponse>

    @GET("channel.info")
    fun channelInfo(
        @Query("channel_id") channelId: Long
    ): Call<ChannelInfoResponse>

    /**
     * limit, limit_newer and cursor are each optional and vanish from the query when null. A call
     * with all three null sends only channel_id.
     */
    @GET("channel.history")
    fun channelHistory(
            @Query("channel_id") channelId: Long,
            @Query("limit") limit: Int?,
            @Query("limit_newer") limitNewer: Int?,
            @Query("cursor") cursor: String?
    ): Call<ChannelHistoryResponse>

    @FormUrlEncoded
    @POST("channel.invite")
    fun channelInvite(
        @Field("channel_id") channelId: Long,
        @Field("users") users: String
    ): Call<ChannelInviteResponse>

    @FormUrlEncoded
    @POST("channel.leave")
    fun leaveChannel(
        @Field("channel_id") channelId: Long
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("channel.kick")
    fun channelKick(
            @Field("channel_id") channelId: Long,
            @Field("user_id") userId: Long
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("channel.activate")
    fun activateChannel(
            @Field("channel_id") channelId: Long
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("channel.close")
    fun closeChannel(
            @Field("channel_id") channelId: Long
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("channel.remove")
    fun deleteChannel(
        @Field("channel_id") channelId: Long
    ): Call<MetaResponse>

    /**
     * Only the other user's id is sent, and the response type is the same as for channel creation.
     */
    @FormUrlEncoded
    @POST("channel.one-on-one")
    fun createOneOnOneChannel(
        @Field("with_user_id") userId: Long
    ): Call<ChannelCreateResponse>

    /**
     * The Kotlin parameter role is sent under the user_role field as a plain number.
     */
    @FormUrlEncoded
    @POST("channel.user.setrole")
    fun setUserRole(
        @Field("channel_id") channelId: Long,
        @Field("user_id") userId: Long,
        @Field("user_role") role: Int
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("channel.favorite")
    fun pinChannel(@Field("channel_id") channelId: Long): Call<MetaResponse>

    @FormUrlEncoded
    @POST("channel.unfavorite")
    fun unpinChannel(@Field("channel_id") channelId: Long): Call<MetaResponse>

    /**
     * The reference is placed in the path after u/ using Retrofit's default path encoding. The raw
     * ResponseBody comes back unparsed, so the caller reads and closes it.
     */
    @GET("u/{publicChannelRef}")
    fun getPublicUrl(
        @Path("publicChannelRef") publicChannelRef: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("channel.approveJoin")
    fun approveJoin(
        @Field("channel_id") channelId: Long,
        @Field("user_id") userId: Long
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("channel.removeJoin")
    fun removeJoin(
        @Field("channel_id") channelId: Long,
        @Field("user_id") userId: Long
    ): Call<MetaResponse>

    /**
     * require_approval is written as true or false, and public_hash is dropped when null.
     */
    @FormUrlEncoded
    @POST("channel.join")
    fun joinChannel(
            @Field("channel_id") channelId: Long,
            @Field("require_approval") requireApproval: Boolean,
            @Field("public_hash") publicHash: String?
    ): Call<MetaResponse>
}
