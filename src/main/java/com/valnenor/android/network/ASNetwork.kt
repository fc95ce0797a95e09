/*
 * Wraps each server endpoint in a static helper that builds a fresh Retrofit instance from the
 * shared baseUrl and okHttpClient, with a Moshi converter. Each helper creates the matching
 * service interface, makes the call and queues it with the caller's Callback. addTokenInterceptor
 * swaps the shared client for one that adds bearer and client headers, so it must run before any
 * request that needs them. A request already built keeps the client it was built with. userLogin
 * and googleAuth set no client, and userCreate and downloadFileWithProgress build their own, so
 * those four bypass the shared client; getDelayedPostMessageCall returns an unsent Call and
 * getPublicChannelLink blocks for its Response.
 */
package com.valnenor.android.network

import app.callback.ProgressCallback
import com.valnenor.android.network.response.ActionCreateResponse
import com.valnenor.android.network.response.ActionListResponse
import com.valnenor.android.network.response.ActionSearchResponse
import com.valnenor.android.network.response.ChannelCreateResponse
import com.valnenor.android.network.response.ChannelHistoryResponse
import com.valnenor.android.network.response.ChannelInfoResponse
import com.valnenor.android.network.response.ChannelInviteResponse
import com.valnenor.android.network.response.ChannelListResponse
import com.valnenor.android.network.response.FileListResponse
import com.valnenor.android.network.response.HandshakeResponse
import com.valnenor.android.network.response.MetaPayloadResponse
import com.valnenor.android.network.response.MetaResponse
import com.valnenor.android.network.response.PostMessageResponse
import com.valnenor.android.network.response.RtmConnectResponse
import com.valnenor.android.network.response.SearchResponse
import com.valnenor.android.network.response.UserAlertsResponse
import com.valnenor.android.network.response.UserCreateResponse
import com.valnenor.android.network.response.UserInfoResponse
import com.valnenor.android.network.response.UserLoginRefreshResponse
import com.valnenor.android.network.response.UserLoginResponse
import com.valnenor.android.network.service.ActionServices
import com.valnenor.android.network.service.ChannelServices
import com.valnenor.android.network.service.ChatServices
import com.valnenor.android.network.service.FileServices
import com.valnenor.android.network.service.FirebaseServices
import com.valnenor.android.network.service.MiscServices
import com.valnenor.android.network.service.PasswordServices
import com.valnenor.android.network.service.RtmServices
import com.valnenor.android.network.service.SearchServices
import com.valnenor.android.network.service.UserServices
import com.valnenor.android.network.service.WikiServices
import okhttp3.Headers
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Holds no instance state: every member sits in the companion object and is used as
 * ASNetwork.name. No Retrofit or service instance is cached between requests, so a change to
 * baseUrl or okHttpClient takes effect on the next helper call.
 */
class ASNetwork {
    companion object {
        /** The server's API base, read by every call and every hard-coded server URL; runs and tests set it. */
        var baseUrl = "https://api.service.example/api/v1/"

        /**
         * Shared client that every helper except userLogin, googleAuth and userCreate passes to
         * Retrofit; downloadFileWithProgress derives its client from it. Until addTokenInterceptor
         * runs, it carries no Authorization or client headers.
         */
        var okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build()

        /**
         * Builds from a fresh OkHttpClient.Builder rather than from okHttpClient.newBuilder(), so
         * each call replaces the previous client and its interceptor outright. Calling it with "a"
         * and then "b" leaves only "Bearer b" on later requests. The token is captured by the
         * lambda, so changing it again needs another call here.
         */
        fun addTokenInterceptor(token: String) {
            okHttpClient = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .addInterceptor { chain ->
                    val original = chain.request()

                    // Customize the request
                    val request = original.newBuilder()
                        .header("Authorization", "Bearer $token")
                        .header("User-Agent", "Android")
                        .header("Client-Type", "Android")
                        .header("Client-Version", "1.0.22")
                        .build()

                    // Sends the rewritten request down the chain and returns the server's response
                    // unchanged. Because header() replaces any earlier value of the same name,
                    // these four values override any the request already carried.
                    chain.proceed(request)
                }
                .build()
        }

        /**
         * Uses the shared client, so the bearer header is sent only if addTokenInterceptor has
         * already run.
         */
        fun handshake(callback: Callback<HandshakeResponse>) {
            // Retrofit.Builder setters change the builder itself, so their returned builder can be
            // ignored as the following lines do; the settings are read when build() runs.
            val retrofit = Retrofit.Builder()
            // Retrofit requires a base URL that ends in "/", so a baseUrl without the trailing
            // slash makes this call throw IllegalArgumentException.
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            // create() returns a proxy whose methods turn into Call objects; building it per
            // request costs a new Retrofit and a new Moshi instance each time.
            val service: MiscServices = retrofit.build().create(MiscServices::class.java)
            // enqueue sends the request on OkHttp's background dispatcher, and on Android Retrofit
            // hands the result to the callback on the main thread.
            service.handshake().enqueue(callback)
        }

        /**
         * Sends email, password and rememberMe to the service in the same order they are received.
         */
        fun userLogin(
            email: String,
            password: String,
            rememberMe: Boolean,
            callback: Callback<UserLoginResponse>
        ) {
            // no token client: the default client is used for logging in
            val retrofit = Retrofit.Builder()
            // With no client() call, Retrofit creates its own default OkHttpClient at build time,
            // so this request never carries the bearer or client headers, even after
            // addTokenInterceptor has run.
            retrofit.baseUrl(baseUrl)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: UserServices = retrofit.build().create(UserServices::class.java)
            val loginCall = service.userLogin(email, password, rememberMe)
            loginCall.enqueue(callback)
        }

        /**
         * Unlike userLogin, this passes the shared client, so the refresh goes out with whatever
         * bearer token addTokenInterceptor last installed.
         */
        fun userLoginRefresh(callback: Callback<UserLoginRefreshResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.client(okHttpClient)
            retrofit.baseUrl(baseUrl)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: UserServices = retrofit.build().create(UserServices::class.java)
            val refreshCall = service.userLoginRefresh()
            refreshCall.enqueue(callback)
        }

        /**
         * Sends idToken and clientId in that order, through a default client as userLogin does.
         */
        fun googleAuth(idToken: String, clientId: String, callback: Callback<UserLoginResponse>) {
            // no token client: the default client is used for logging in
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: UserServices = retrofit.build().create(UserServices::class.java)
            val loginCall = service.googleAuth(idToken, clientId)
            loginCall.enqueue(callback)
        }

        /**
         * captchaToken travels in a request header, while email, password and name go to the
         * service call.
         */
        fun userCreate(
            email: String,
            password: String,
            name: String,
            captchaToken: String,
            callback: Callback<UserCreateResponse>
        ) {
            // A client used for this request only; it is not stored in okHttpClient, so the shared
            // client and its token are left as they were, and this request carries only the
            // captcha header.
            val client = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .addInterceptor { chain ->
                    val original = chain.request()

                    // Customize the request
                    val request = original.newBuilder()
                        .header("X-ReCaptchaAndroid-Token", captchaToken)
                        .build()

                    chain.proceed(request)
                }
                .build()

            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            // Setting the client after the converter is fine, since the builder only reads its
            // settings when build() is called below.
            retrofit.client(client)

            val service: UserServices = retrofit
                .build().create(UserServices::class.java)

            val createCall = service.userCreate(email, password, name)
            createCall.enqueue(callback)
        }

        /**
         * Passes mode through unchanged; the shared client supplies the bearer header if one is
         * set.
         */
        fun updateNotifPref(mode: Int, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: UserServices = retrofit.build().create(UserServices::class.java)
            val updateCall = service.updateNotificationsPref(mode)
            updateCall.enqueue(callback)
        }

        /**
         * Acknowledges a single alert by its id through the shared client.
         */
        fun ackAlert(alertId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: UserServices = retrofit.build().create(UserServices::class.java)
            val updateCall = service.ackAlert(alertId)
            updateCall.enqueue(callback)
        }

        /**
         * userId, currentPassword and newPassword are passed to the service in the same order as
         * received.
         */
        fun updatePassword(userId: Long, currentPassword: String, newPassword: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: UserServices = retrofit.build().create(UserServices::class.java)
            val updateCall = service.updatePassword(userId, currentPassword, newPassword)
            updateCall.enqueue(callback)
        }

        /**
         * Takes no arguments; the server decides which alerts to return, based on the request it
         * receives.
         */
        fun userAlerts(callback: Callback<UserAlertsResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: UserServices = retrofit.build().create(UserServices::class.java)
            val alertsCall = service.userAlerts()
            alertsCall.enqueue(callback)
        }

        /**
         * Sends user and code as received; no checks are made on either string here.
         */
        fun verifyUser(user: String, code: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: UserServices = retrofit.build().create(UserServices::class.java)
            val verifyCall = service.verifyUser(user, code)
            verifyCall.enqueue(callback)
        }

        /**
         * name and phone may both be null and are handed to the service as they are; the callback
         * receives the updated user info response.
         */
        fun updateUserProfile(name: String?, phone: String?, callback: Callback<UserInfoResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: UserServices = retrofit.build().create(UserServices::class.java)
            val updateCall = service.updateUserProfile(name, phone)
            updateCall.enqueue(callback)
        }

        /**
         * Builds the multipart part by hand, so the file name and bytes go out in one form-data
         * part named "file".
         */
        fun setUserImage(fileName: String, image: ByteArray, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val builtRetrofit = retrofit.build()

            // RequestBody holding the image bytes
            val body: RequestBody = RequestBody.create(null, image)

            // The body was made with a null media type, so the part carries no Content-Type
            // header, only the Content-Disposition added here.
            val headerParams = Headers.Builder()
            // addUnsafeNonAscii accepts a non-ASCII value such as a file name "fotó.png", which
            // Headers.Builder.add would reject; for "avatar.png" the value reads form-data;
            // name="file"; filename="avatar.png".
            headerParams.addUnsafeNonAscii(
                "Content-Disposition",
                "form-data; name=\"file\"; filename=\"$fileName\""
            )

            val requestParams = headerParams.build()
            // MultipartBody.Part.create throws if the headers hold Content-Type or Content-Length;
            // only Content-Disposition is set, so the part is accepted.
            val bodyPart = MultipartBody.Part.create(requestParams, body)

            val service: UserServices = builtRetrofit.create(UserServices::class.java)
            // The whole image array is sent as one part; there is no chunking or progress
            // reporting here, unlike upload.
            val fileCall = service.setUserImage(bodyPart)
            fileCall.enqueue(callback)
        }

        /**
         * Pins the channel by id; the reply is a plain MetaResponse.
         */
        fun pinChannel(channelId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val pinCall = service.pinChannel(channelId)
            pinCall.enqueue(callback)
        }

        /**
         * Same shape as pinChannel, but it calls the service's unpin endpoint.
         */
        fun unpinChannel(channelId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val pinCall = service.unpinChannel(channelId)
            pinCall.enqueue(callback)
        }

        /**
         * Each setting is an optional Int, and null means "not given"; the callback is typed for
         * ChannelCreateResponse.
         */
        fun channelUpdate(
            channelId: Long, allowJoin: Int?, requireJoinApproval: Int?,
            allowExternalRead: Int?, callback: Callback<ChannelCreateResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            // Built once and shared by whichever branch below runs.
            val builtRetrofit = retrofit.build()
            // only the first given setting is sent
            if (allowJoin != null) {
                val service: ChannelServices = builtRetrofit.create(ChannelServices::class.java)
                service.updateAllowJoin(channelId, allowJoin).enqueue(callback)
            } else if (requireJoinApproval != null) {
                val service: ChannelServices = builtRetrofit.create(ChannelServices::class.java)
                service.updateRequireJoinApproval(channelId, requireJoinApproval).enqueue(callback)
            } else if (allowExternalRead != null) {
                val service: ChannelServices = builtRetrofit.create(ChannelServices::class.java)
                service.updateAllowExternalRead(channelId, allowExternalRead).enqueue(callback)
            }
        }

        /**
         * Takes userId before channelId but passes channelId first to the service; approveJoin(7,
         * 3, cb) calls service.approveJoin(3, 7).
         */
        fun approveJoin(userId: Long, channelId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val approveCall = service.approveJoin(channelId, userId)
            approveCall.enqueue(callback)
        }

        /**
         * Same swap as approveJoin: removeJoin(7, 3, cb) calls service.removeJoin(3, 7).
         */
        fun removeJoin(userId: Long, channelId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val removeCall = service.removeJoin(channelId, userId)
            removeCall.enqueue(callback)
        }

        /**
         * users and parentChannelId may be null, and isPublic is a String rather than a Boolean;
         * all four are passed in the order received.
         */
        fun channelCreate(
            channelName: String, users: String?, parentChannelId: Long?,
            isPublic: String, callback: Callback<ChannelCreateResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val createCall = service.channelCreate(channelName, users, parentChannelId, isPublic)
            createCall.enqueue(callback)
        }

        /**
         * Takes only the other user's id; the response type is the same ChannelCreateResponse as
         * channelCreate.
         */
        fun channelOneOnOneCreate(userId: Long, callback: Callback<ChannelCreateResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val createCall = service.createOneOnOneChannel(userId)
            createCall.enqueue(callback)
        }

        /**
         * excludeClosed is passed as given, so the caller chooses whether closed channels are
         * asked for.
         */
        fun channelList(excludeClosed: Boolean, callback: Callback<ChannelListResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val listCall = service.channelList(excludeClosed)
            listCall.enqueue(callback)
        }

        /**
         * Requests the details of one channel by its id.
         */
        fun channelInfo(channelId: Long, callback: Callback<ChannelInfoResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val infoCall = service.channelInfo(channelId)
            infoCall.enqueue(callback)
        }

        /**
         * limit and limitNewer may be null, but cursor is a non-null String; all four are passed
         * in the order received.
         */
        fun channelHistory(channelId: Long, limit: Int?, limitNewer: Int?, cursor: String, callback: Callback<ChannelHistoryResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val historyCall = service.channelHistory(channelId, limit, limitNewer, cursor)
            historyCall.enqueue(callback)
        }

        /**
         * Sends the message at once; getDelayedPostMessageCall builds the same request without
         * sending it.
         */
        fun postMessage(channelId: Long, text: String, quoteMessageId: Long?, attachments: JSONArray, callback: Callback<PostMessageResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChatServices = retrofit.build().create(ChatServices::class.java)
            // The service takes attachments before quoteMessageId, the reverse of this method's parameter
            // order.
            val postMessageCall = service.postMessage(channelId, text, attachments, quoteMessageId)
            // The message reaches the server only through this queued call; the result arrives in
            // the callback.
            postMessageCall.enqueue(callback)
        }

        /**
         * Returns the Call unstarted, built with the baseUrl and okHttpClient current at this
         * moment. The caller must execute() or enqueue() it. A Retrofit Call runs only once, so
         * resending needs clone().
         */
        fun getDelayedPostMessageCall(channelId: Long, text: String, quoteMessageId: Long?, attachments: JSONArray): Call<PostMessageResponse> {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChatServices = retrofit.build().create(ChatServices::class.java)
            // Same argument order as postMessage: attachments before quoteMessageId.
            return service.postMessage(channelId, text, attachments, quoteMessageId)
        }

        /**
         * Replaces the text of an existing message, identified by messageId.
         */
        fun updateMessage(messageId: Long, text: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChatServices = retrofit.build().create(ChatServices::class.java)
            val updateCall = service.updateMessage(messageId, text)
            updateCall.enqueue(callback)
        }

        /**
         * filterBy, limit and channelId may be null; query is required. All four go to the service
         * in the order received.
         */
        fun search(query: String, filterBy: String?, limit: Int?, channelId: Long?,
                   callback: Callback<SearchResponse>) {

            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: SearchServices = retrofit.build().create(SearchServices::class.java)

            val searchCall = service.search(query, filterBy, limit, channelId)
            searchCall.enqueue(callback)
        }

        /**
         * Takes text before channelId, the reverse of postMessage, and expects a
         * MetaPayloadResponse rather than a plain MetaResponse.
         */
        fun sendCommand(text: String, channelId: Long, callback: Callback<MetaPayloadResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChatServices = retrofit.build().create(ChatServices::class.java)
            val commandCall = service.sendCommand(text, channelId)
            commandCall.enqueue(callback)
        }

        /**
         * Deletes a message by id through the chat service, not the channel service.
         */
        fun deleteMessage(messageId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChatServices = retrofit.build().create(ChatServices::class.java)
            val deleteCall = service.deleteMessage(messageId)
            deleteCall.enqueue(callback)
        }

        /**
         * Removes the current user from the channel through the shared client's identity.
         */
        fun leaveChannel(channelId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val leaveCall = service.leaveChannel(channelId)
            leaveCall.enqueue(callback)
        }

        /**
         * users is a single String handed over as is; any list format is left to the caller.
         */
        fun channelInvite(
            channelId: Long, users: String,
            callback: Callback<ChannelInviteResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val inviteCall = service.channelInvite(channelId, users)
            inviteCall.enqueue(callback)
        }

        /**
         * requireApproval and publicHash are passed with channelId in the order received.
         */
        fun joinChannel(
            channelId: Long, requireApproval: Boolean, publicHash: String,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val joinCall = service.joinChannel(channelId, requireApproval, publicHash)
            joinCall.enqueue(callback)
        }

        /**
         * Counterpart of closeChannel; both take only the channel id.
         */
        fun activateChannel(
            channelId: Long,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val activateCall = service.activateChannel(channelId)
            activateCall.enqueue(callback)
        }

        /**
         * Closes the channel by id; the callback gets a plain MetaResponse.
         */
        fun closeChannel(
            channelId: Long,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val closeCall = service.closeChannel(channelId)
            closeCall.enqueue(callback)
        }

        /**
         * channelId and userId keep their order here, unlike approveJoin, removeJoin and
         * setUserRole.
         */
        fun channelKick(
            channelId: Long, userId: Long,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val kickCall = service.channelKick(channelId, userId)
            kickCall.enqueue(callback)
        }

        /**
         * Deletes the channel by id through the channel service.
         */
        fun deleteChannel(
            channelId: Long,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val deleteCall = service.deleteChannel(channelId)
            deleteCall.enqueue(callback)
        }

        /**
         * Takes channelId before userId but passes userId first; setUserRole(3, 7, 2, cb) calls
         * service.setUserRole(7, 3, 2).
         */
        fun setUserRole(channelId: Long, userId: Long, role: Int,
                        callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val updateCall = service.setUserRole(userId, channelId, role)
            updateCall.enqueue(callback)
        }

        /**
         * Asks the server for real-time connection details; the callback receives the
         * RtmConnectResponse.
         */
        fun rtmConnect(callback: Callback<RtmConnectResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: RtmServices = retrofit.build().create(RtmServices::class.java)
            val rtmCall = service.rtmConnect()
            rtmCall.enqueue(callback)
        }

        /**
         * deviceType may be null and is passed with token as received.
         */
        fun firebaseConnect(
            token: String, deviceType: String?,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: FirebaseServices = retrofit.build().create(FirebaseServices::class.java)
            val firebaseCall = service.firebaseConnect(token, deviceType)
            firebaseCall.enqueue(callback)
        }

        /**
         * Takes only the token; no deviceType is sent, unlike firebaseConnect.
         */
        fun firebaseDisconnect(token: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: FirebaseServices = retrofit.build().create(FirebaseServices::class.java)
            val firebaseCall = service.firebaseDisconnect(token)
            firebaseCall.enqueue(callback)
        }

        /**
         * fsParent comes before folderName, as in the service call.
         */
        fun createFolder(
            fsParent: String, folderName: String, callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: FileServices = retrofit.build().create(FileServices::class.java)
            service.createFolder(fsParent, folderName).enqueue(callback)
        }

        /**
         * Source path first, destination second, the same order as the service.
         */
        fun copyFile(fsFromPath: String, fsToPath: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: FileServices = retrofit.build().create(FileServices::class.java)
            service.copyFile(fsFromPath, fsToPath).enqueue(callback)
        }

        /**
         * Same argument order as copyFile: fsFromPath, then fsToPath.
         */
        fun moveFile(fsFromPath: String, fsToPath: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: FileServices = retrofit.build().create(FileServices::class.java)
            service.moveFile(fsFromPath, fsToPath).enqueue(callback)
        }

        /**
         * Deletes whatever fsPath names, using the file service.
         */
        fun deleteFile(fsPath: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: FileServices = retrofit.build().create(FileServices::class.java)
            service.deleteFile(fsPath).enqueue(callback)
        }

        /**
         * path is the folder whose listing is requested; the callback gets a FileListResponse.
         */
        fun listFiles(path: String, callback: Callback<FileListResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: FileServices = retrofit.build().create(FileServices::class.java)
            service.listFiles(path).enqueue(callback)
        }

        /**
         * chunk and totalChunks may be null and go to the service unchanged; fileBytes, offset,
         * size and progressListener reach the server only through the request body built below.
         */
        fun upload(
            fsPath: String, fileName: String,
            fileBytes: ByteArray, size: Long, offset: Long, chunk: Int?, totalChunks: Int?,
            progressListener: ProgressCallback?,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val builtRetrofit = retrofit.build()

            // Same form-data header as setUserImage, so the file name may contain non-ASCII
            // characters.
            val headerParams = Headers.Builder()
            headerParams.addUnsafeNonAscii(
                "Content-Disposition",
                "form-data; name=\"file\"; filename=\"$fileName\""
            )
            // Receives fileBytes, offset, size and the listener in that order; this object
            // supplies the part's content and length, so the bytes actually sent come from it.
            val requestBody = ProgressRequestBody(fileBytes, offset, size, progressListener)
            val requestParams = headerParams.build()
            // The part holds only Content-Disposition, which MultipartBody.Part.create requires in
            // order to accept it.
            val bodyPart = MultipartBody.Part.create(requestParams, requestBody)

            val service: FileServices = builtRetrofit.create(FileServices::class.java)
            // The service receives fsPath, chunk, totalChunks and the part in that order; fileName
            // reaches the server only through the Content-Disposition header.
            service.upload(
                fsPath, chunk, totalChunks, bodyPart
            )
                .enqueue(callback)
        }

        /**
         * Built like downloadFile, but on a client that wraps the response body with the listener.
         */
        fun downloadFileWithProgress(
            fsPath: String,
            progressListener: ProgressCallback?,
            callback: Callback<ResponseBody>
        ) {
            // wraps the response body so that download progress is reported
            val progressClient = okHttpClient.newBuilder()
                .addNetworkInterceptor { chain ->
                    val request = chain.request()
                    // The client comes from okHttpClient.newBuilder(), so the token interceptor
                    // and connection pool are kept and this network interceptor is added after
                    // them.
                    val response = chain.proceed(request)
                    // The rebuilt response keeps the status and headers of the network response;
                    // only the body changes.
                    val responseBuilder = response.newBuilder()
                    // response.body() is the OkHttp 3 accessor; the wrapper gets that body
                    // together with the possibly null listener.
                    responseBuilder.body(ProgressResponseBody(response.body(), progressListener))
                    responseBuilder.build()
                }
                .build()

            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            // progressClient is used for this request only; the shared okHttpClient is not
            // replaced.
            retrofit.client(progressClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())

            val service: FileServices =
                retrofit.build().create(FileServices::class.java)

            // A ResponseBody result bypasses Moshi, since Retrofit's built-in converter hands the
            // raw body to the callback.
            service.downloadFile(fsPath).enqueue(callback)
        }

        /**
         * Same request as downloadFileWithProgress, on the shared client with no body wrapper.
         */
        fun downloadFile(fsPath: String, callback: Callback<ResponseBody>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: FileServices = retrofit.build().create(FileServices::class.java)

            service.downloadFile(fsPath).enqueue(callback)
        }

        /**
         * Runs synchronously with execute(), so it blocks the caller. On Android it must run off
         * the main thread, or NetworkOnMainThreadException is thrown. Network failures come back
         * as IOException, while any HTTP status returns as a Response.
         */
        fun getPublicChannelLink(publicChannelRef: String): Response<ResponseBody> {
            val retrofit = Retrofit.Builder()
            // the public link is requested from the base URL without the "api/v1/" suffix
            if (baseUrl.contains("api/v1/")) {
                retrofit.baseUrl(baseUrl
                    .substring(0, baseUrl.length - "api/v1/".length)
                )
            } else {
                // A baseUrl without "api/v1/" is used unchanged.
                retrofit.baseUrl(baseUrl)
            }
            // The shared client is used, so the bearer header goes out here too if one is set.
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            return retrofit.build().create(ChannelServices::class.java).getPublicUrl(publicChannelRef).execute()
        }

        /**
         * Returns the raw body to the callback; as a ResponseBody it is not parsed by Moshi.
         */
        fun wikiGet(path: String, callback: Callback<ResponseBody>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: WikiServices = retrofit.build().create(WikiServices::class.java)
            service.wikiGet(path).enqueue(callback)
        }

        /**
         * Sends the markdown text together with path and returns the raw response body.
         */
        fun wikiPreview(path: String, markdown: String, callback: Callback<ResponseBody>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val builtRetrofit = retrofit.build()
            // With a null media type, OkHttp encodes the String as UTF-8 and sends no Content-Type
            // for it.
            val body = RequestBody.create(null, markdown)
            val service: WikiServices = builtRetrofit.create(WikiServices::class.java)
            service.wikiPreview(path, body).enqueue(callback)
        }

        /**
         * Uses the shared client, so the request carries the bearer header only if
         * addTokenInterceptor has already run.
         */
        fun passwordRecover(email: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: PasswordServices = retrofit.build().create(PasswordServices::class.java)
            val recoverCall = service.passwordRecover(email)
            recoverCall.enqueue(callback)
        }

        /**
         * Example: actionList(5, 1, "due", 0, cb) calls service.actionList(5, "due", 0, 1).
         */
        fun actionList(
            channelId: Long, status: Int, sortBy: String,
            sortDesc: Int, callback: Callback<ActionListResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ActionServices = retrofit.build().create(ActionServices::class.java)
            // The service order is sortBy, sortDesc, status, while this method takes status first.
            val listCall = service.actionList(channelId, sortBy, sortDesc, status)
            // The list reaches the caller only through the callback, as with the other queued
            // calls.
            listCall.enqueue(callback)
        }

        /**
         * Searches the actions of one channel for searchText.
         */
        fun actionSearch(
            channelId: Long, searchText: String, callback: Callback<ActionSearchResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ActionServices = retrofit.build().create(ActionServices::class.java)
            val searchCall = service.actionSearch(channelId, searchText)
            searchCall.enqueue(callback)
        }

        /**
         * description, dueDate and parentId may be null; all eight values go to the service in the
         * order received, with userIds as one String.
         */
        fun createAction(
            channelId: Long, name: String, description: String?, type: Int,
            status: Int, dueDate: Long?, parentId: Long?, userIds: String,
            callback: Callback<ActionCreateResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ActionServices = retrofit.build().create(ActionServices::class.java)
            val createCall = service.createAction(channelId, name, description, type, status, dueDate,
                parentId, userIds)
            createCall.enqueue(callback)
        }

        /**
         * Every field except actionId may be null; the service gets them in the order received,
         * with channelId after parentId and users last.
         */
        fun updateAction(
            actionId: Long, name: String?, description: String?, type: Int?,
            status: Int?, dueDate: Long?, parentId: Long?, channelId: Long?, users: String?,
            callback: Callback<ActionCreateResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ActionServices = retrofit.build().create(ActionServices::class.java)
            val updateCall = service.updateAction(actionId, name, description, type, status,
                dueDate, parentId, channelId, users)
            updateCall.enqueue(callback)
        }

        /**
         * stMoveToParentId and moveToPosition may both be null and are passed unchanged after
         * actionId.
         */
        fun moveAction(actionId: Long, stMoveToParentId: Long?, moveToPosition: Long?,
                       callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ActionServices = retrofit.build().create(ActionServices::class.java)
            val moveCall = service.moveAction(actionId, stMoveToParentId, moveToPosition)
            moveCall.enqueue(callback)
        }

        /**
         * Deletes one action by id; the callback gets a plain MetaResponse.
         */
        fun deleteAction(actionId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(MoshiConverterFactory.create())
            val service: ActionServices = retrofit.build().create(ActionServices::class.java)
            val deleteCall = service.deleteAction(actionId)
            deleteCall.enqueue(callback)
        }
    }
}
