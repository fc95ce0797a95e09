/*
 * Declares the Retrofit form-post calls for posting, editing and deleting chat messages and for
 * sending a command text to a channel.
 */
package com.valnenor.android.network.service

import com.valnenor.android.network.response.MetaPayloadResponse
import com.valnenor.android.network.response.MetaResponse
import com.valnenor.android.network.response.PostMessageResponse
import org.json.JSONArray
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ChatServices {

    /**
     * The JSONArray is not a String, so Retrofit turns it into one field value through its string
     * conversion. quote_message_id is omitted when null.
     */
    @FormUrlEncoded
    @POST("chat.postmessage")
    fun postMessage(
            @Field("channel_id") channelId: Long,
            @Field("text") message: String,
            @Field("attachments") attachments: JSONArray,
            @Field("quote_message_id") quoteMessageId: Long?
    ): Call<PostMessageResponse>

    @FormUrlEncoded
    @POST("chat.updatemessage")
    fun updateMessage(
            @Field("message_id") messageId: Long,
            @Field("text") text: String
    ): Call<MetaResponse>

    /**
     * Unlike the other chat writes, this expects a MetaPayloadResponse.
     */
    @FormUrlEncoded
    @POST("chat.command")
    fun sendCommand(
        @Field("text") commandText: String,
        @Field("channel_id") channelId: Long
    ): Call<MetaPayloadResponse>

    @FormUrlEncoded
    @POST("chat.deletemessage")
    fun deleteMessage(
        @Field("message_id") messageId: Long
    ): Call<MetaResponse>
}
