/*
 * Declares the Retrofit calls for listing, searching, creating, updating, deleting and moving
 * actions, each returning a Call that sends nothing until it is executed or enqueued. List and
 * search put their arguments in the URL query, while the write calls send form-encoded bodies.
 * Retrofit drops any nullable query or field whose value is null.
 */
package com.valnenor.android.network.service

import com.valnenor.android.network.response.ActionCreateResponse
import com.valnenor.android.network.response.ActionListResponse
import com.valnenor.android.network.response.ActionSearchResponse
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ActionServices {

    /**
     * Passing null for actionStatus leaves status out of the query string, so no status filter is
     * sent.
     */
    @GET("action.list")
    fun actionList(
            @Query("channel_id") channelId: Long,
            @Query("sort_by") sortBy: String,
            @Query("sort_desc") sortDesc: Int,
            @Query("status") actionStatus: Int?
    ): Call<ActionListResponse>

    /**
     * userIds and the two Int values are always sent. The nullable channel, name, description, due
     * date and parent values are left out of the form body when null.
     */
    @FormUrlEncoded
    @POST("action.create")
    fun createAction(
            @Field("channel_id") channelId: Long?,
            @Field("action_name") actionName: String?,
            @Field("action_desc") actionDesc: String?,
            @Field("action_type") actionType: Int,
            @Field("action_status") actionStatus: Int,
            @Field("action_due_date") actionDueDate: Long?,
            @Field("parent_id") parentId: Long?,
            @Field("user_ids") userIds: String
    ): Call<ActionCreateResponse>

    /**
     * Only actionId is required. Every nullable field that is null is dropped from
     * the form body, so a caller can send just the values that change.
     */
    @FormUrlEncoded
    @POST("action.update")
    fun updateAction(
        @Field("action_id") actionId: Long,
        @Field("action_name") actionName: String?,
        @Field("action_desc") actionDesc: String?,
        @Field("action_type") actionType: Int?,
        @Field("action_status") actionStatus: Int?,
        @Field("action_due_date") actionDueDate: Long?,
        @Field("parent_id") parentId: Long?,
        @Field("channel_id") channelId: Long?,
        @Field("user_ids") userIds: String?
    ): Call<ActionCreateResponse>

    @FormUrlEncoded
    @POST("action.delete")
    fun deleteAction(
            @Field("action_id") actionId: Long
    ): Call<MetaResponse>

    @GET("action.search")
    fun actionSearch(
        @Query("channel_id") channelId: Long,
        @Query("search") search: String
    ): Call<ActionSearchResponse>

    /**
     * action_id travels in the URL query while under and after go in the form body. A null for
     * either leaves it out, so both null gives an empty form body.
     */
    @FormUrlEncoded
    @POST("action.move")
    fun moveAction(
        @Query("action_id") actionId: Long,
        @Field("under") under: Long?,
        @Field("after") after: Long?
    ): Call<MetaResponse>
}
