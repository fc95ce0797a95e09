/*
 * Declares the Retrofit calls for listing, uploading, downloading, deleting, creating, moving and
 * copying entries addressed by fspath strings. Reads pass the path as a query parameter and writes
 * send it as form fields. Upload sends a multipart body, with the path and flags in the query.
 */
package com.valnenor.android.network.service

import com.valnenor.android.network.response.FileListResponse
import com.valnenor.android.network.response.MetaResponse
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

interface FileServices {

    @GET("file.list")
    fun listFiles(
            @Query("fspath") fsPath: String
    ): Call<FileListResponse>

    /**
     * start and complete are dropped from the query when null. The caller builds the part,
     * including its form name and file name.
     */
    @Multipart
    @POST("file.upload")
    fun upload(
            @Query("fspath") fsPath: String,
            @Query("start") start: Int?,
            @Query("complete") complete: Int?,
            @Part part: MultipartBody.Part
    ): Call<MetaResponse>

    @Streaming
    @GET("file.download")
    fun downloadFile(
            @Query("fspath") fsPath: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("file.delete")
    fun deleteFile(
            @Field("fspath") fsPath: String
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("file.create")
    fun createFolder(
            @Field("fsparent") fsParent: String,
            @Field("fsname") fsName: String
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("file.move")
    fun moveFile(
            @Field("fsfrompath") fsFromPath: String,
            @Field("fstopath") fsToPath: String
    ): Call<MetaResponse>

    @FormUrlEncoded
    @POST("file.copy")
    fun copyFile(
            @Field("fsfrompath") fsFromPath: String,
            @Field("fstopath") fsToPath: String
    ): Call<MetaResponse>

}
