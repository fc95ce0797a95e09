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
// the models carry Moshi @Json names: every call converts with Moshi under the name it was written with
import retrofit2.converter.moshi.MoshiConverterFactory as GsonConverterFactory

/**
 * Every method builds a new Retrofit instance against the same base URL, so configuration changes
 * take effect on the next call. On Android, Retrofit delivers enqueued callbacks on the main
 * thread, so callbacks may touch views directly but must not block.
 */
class ASNetwork {
    companion object {
        /** The server's API base, read by every call and every hard-coded server URL; runs and tests set it. */
        var baseUrl = "https://api.service.example/api/v1/"

        /**
         * Starts without any auth or client headers; calls using it go out unauthenticated until
         * addTokenInterceptor replaces this instance.
         */
        var okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build()

        /**
         * This replaces the shared client rather than adding to it. Every method below reads
         * okHttpClient when it runs, so only calls created after this point carry these headers.
         * Calls already enqueued, or returned by getDelayedPostMessageCall, keep the client they
         * were built with. A second call with a new token drops the old interceptor, because the
         * builder starts from scratch. For the same reason retryOnConnectionFailure has to be set
         * again here.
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

                    // header() replaces any value of the same name already on the request, so
                    // these four headers win over any that a service declaration sets.
                    chain.proceed(request)
                }
                .build()
        }

        /**
         * Uses the shared client, so whether the handshake carries the Bearer header depends on
         * whether addTokenInterceptor has run.
         */
        fun handshake(callback: Callback<HandshakeResponse>) {
            val retrofit = Retrofit.Builder()
            // Retrofit requires the base URL to end in "/". Service paths are resolved relative to
            // it, so a service path starting with "/" would drop "api/v1/".
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: MiscServices = retrofit.build().create(MiscServices::class.java)
            call.handshake().enqueue(callback)
        }

        fun userLogin(
            email: String,
            password: String,
            rememberMe: Boolean,
            callback: Callback<UserLoginResponse>
        ) {
            // no token client: the default client is used for logging in
            val retrofit = Retrofit.Builder()
            // "Default" here means a fresh OkHttpClient that Retrofit creates for this call, not
            // the shared okHttpClient. No Authorization or Client-* headers are sent, even when a
            // token has already been set.
            retrofit.baseUrl(baseUrl)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: UserServices = retrofit.build().create(UserServices::class.java)
            val loginCall = call.userLogin(email, password, rememberMe)
            loginCall.enqueue(callback)
        }

        /**
         * Unlike userLogin, this uses the shared client, so the refresh carries the Bearer header
         * only if addTokenInterceptor ran before.
         */
        fun userLoginRefresh(callback: Callback<UserLoginRefreshResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.client(okHttpClient)
            retrofit.baseUrl(baseUrl)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: UserServices = retrofit.build().create(UserServices::class.java)
            val refreshCall = call.userLoginRefresh()
            refreshCall.enqueue(callback)
        }

        fun googleAuth(idToken: String, clientId: String, callback: Callback<UserLoginResponse>) {
            // no token client: the default client is used for logging in
            val retrofit = Retrofit.Builder()
            // As in userLogin, no client is set, so the request goes out without the headers added
            // by addTokenInterceptor.
            retrofit.baseUrl(baseUrl)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: UserServices = retrofit.build().create(UserServices::class.java)
            val loginCall = call.googleAuth(idToken, clientId)
            loginCall.enqueue(callback)
        }

        fun userCreate(
            email: String,
            password: String,
            name: String,
            captchaToken: String,
            callback: Callback<UserCreateResponse>
        ) {
            // A one-off client built from scratch. It sends only the captcha header, not the
            // Bearer, User-Agent or Client-* headers of the shared client. It is not stored, so
            // later calls never reuse it.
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
            retrofit.addConverterFactory(GsonConverterFactory.create())
            retrofit.client(client)

            val call: UserServices = retrofit
                .build().create(UserServices::class.java)

            val createCall = call.userCreate(email, password, name)
            createCall.enqueue(callback)
        }

        fun updateNotifPref(mode: Int, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: UserServices = retrofit.build().create(UserServices::class.java)
            val updateCall = call.updateNotificationsPref(mode)
            updateCall.enqueue(callback)
        }

        fun ackAlert(alertId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: UserServices = retrofit.build().create(UserServices::class.java)
            val updateCall = call.ackAlert(alertId)
            updateCall.enqueue(callback)
        }

        fun updatePassword(userId: Long, currentPassword: String, newPassword: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: UserServices = retrofit.build().create(UserServices::class.java)
            val updateCall = call.updatePassword(userId, currentPassword, newPassword)
            updateCall.enqueue(callback)
        }

        fun userAlerts(callback: Callback<UserAlertsResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: UserServices = retrofit.build().create(UserServices::class.java)
            val alertsCall = call.userAlerts()
            alertsCall.enqueue(callback)
        }

        fun verifyUser(user: String, code: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: UserServices = retrofit.build().create(UserServices::class.java)
            val verifyCall = call.verifyUser(user, code)
            verifyCall.enqueue(callback)
        }

        fun updateUserProfile(name: String?, about: String?, callback: Callback<UserInfoResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: UserServices = retrofit.build().create(UserServices::class.java)
            val updateCall = call.updateUserProfile(name, about)
            updateCall.enqueue(callback)
        }

        /**
         * The image body is created with a null media type, so the part is sent without a
         * Content-Type header.
         */
        fun setUserImage(fileName: String, image: ByteArray, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val refreshRetrofit = retrofit.build()

            // RequestBody holding the image bytes
            val body: RequestBody = RequestBody.create(null, image)

            val headerParams = Headers.Builder()
            // Headers.Builder.add rejects non-ASCII characters in values. This variant lets a file
            // name with accented or other non-ASCII letters through unchanged.
            headerParams.addUnsafeNonAscii(
                "Content-Disposition",
                "form-data; name=\"file\"; filename=\"$fileName\""
            )

            val requestParams = headerParams.build()
            // MultipartBody.Part.create throws IllegalArgumentException if the headers contain
            // Content-Type or Content-Length. Those must stay out of headerParams; they come from
            // the body.
            val bodyPart = MultipartBody.Part.create(requestParams, body)

            val call: UserServices = refreshRetrofit.create(UserServices::class.java)
            val fileCall = call.setUserImage(bodyPart)
            fileCall.enqueue(callback)
        }

        fun pinChannel(channelId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val pinCall = call.pinChannel(channelId)
            pinCall.enqueue(callback)
        }

        fun unpinChannel(channelId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val pinCall = call.unpinChannel(channelId)
            pinCall.enqueue(callback)
        }

        fun channelUpdate(
            channelId: Long, allowJoin: Int?, requireJoinApproval: Int?,
            allowExternalRead: Int?, callback: Callback<ChannelCreateResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            // If allowJoin, requireJoinApproval and allowExternalRead are all null, no request is
            // made and callback is never invoked. A caller changing two settings needs two calls.
            val refreshRetrofit = retrofit.build()
            // only the first given setting is sent
            if (allowJoin != null) {
                val call: ChannelServices = refreshRetrofit.create(ChannelServices::class.java)
                call.updateAllowJoin(channelId, allowJoin).enqueue(callback)
            } else if (requireJoinApproval != null) {
                val call: ChannelServices = refreshRetrofit.create(ChannelServices::class.java)
                call.updateRequireJoinApproval(channelId, requireJoinApproval).enqueue(callback)
            } else if (allowExternalRead != null) {
                val call: ChannelServices = refreshRetrofit.create(ChannelServices::class.java)
                call.updateAllowExternalRead(channelId, allowExternalRead).enqueue(callback)
            }
        }

        fun approveJoin(userId: Long, channelId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            // The service takes channelId before userId, the reverse of this method's parameters.
            // Keep the swap here when changing either signature.
            val approveCall = call.approveJoin(channelId, userId)
            approveCall.enqueue(callback)
        }

        fun removeJoin(userId: Long, channelId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            // Same swap as approveJoin: channelId goes first to the service.
            val fileCall = call.removeJoin(channelId, userId)
            fileCall.enqueue(callback)
        }

        fun channelCreate(
            channelName: String, channelHash: String?, parentChannelId: Long?,
            isPublic: String, callback: Callback<ChannelCreateResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val createCall = call.channelCreate(channelName, channelHash, parentChannelId, isPublic)
            createCall.enqueue(callback)
        }

        fun channelOneOnOneCreate(userId: Long, callback: Callback<ChannelCreateResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val createCall = call.createOneOnOneChannel(userId)
            createCall.enqueue(callback)
        }

        fun channelList(includeAll: Boolean, callback: Callback<ChannelListResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val listCall = call.channelList(includeAll)
            listCall.enqueue(callback)
        }

        fun channelInfo(channelId: Long, callback: Callback<ChannelInfoResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val infoCall = call.channelInfo(channelId)
            infoCall.enqueue(callback)
        }

        fun channelHistory(channelId: Long, dateFrom: Int?, dateTo: Int?, cursor: String, callback: Callback<ChannelHistoryResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val historyCall = call.channelHistory(channelId, dateFrom, dateTo, cursor)
            historyCall.enqueue(callback)
        }

        fun postMessage(channelId: Long, text: String, action: Long?, attachments: JSONArray, callback: Callback<PostMessageResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChatServices = retrofit.build().create(ChatServices::class.java)
            // The service takes attachments before action, the reverse of this method's parameter
            // order.
            val postMessageCall = call.postMessage(channelId, text, attachments, action)
            postMessageCall.enqueue(callback)
        }

        /**
         * Returns the call without sending it; the caller decides when to enqueue or execute it. A
         * Retrofit Call can run only once, so a retry needs clone(). The client is fixed now, so a
         * later addTokenInterceptor does not change it.
         */
        fun getDelayedPostMessageCall(channelId: Long, text: String, action: Long?, attachments: JSONArray): Call<PostMessageResponse> {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChatServices = retrofit.build().create(ChatServices::class.java)
            // Same argument order as postMessage: attachments before action.
            return call.postMessage(channelId, text, attachments, action)
        }

        fun updateMessage(messageId: Long, text: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChatServices = retrofit.build().create(ChatServices::class.java)
            val updateCall = call.updateMessage(messageId, text)
            updateCall.enqueue(callback)
        }

        fun search(query: String, filterBy: String?, page: Int?, channelId: Long?,
                   callback: Callback<SearchResponse>) {

            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: SearchServices = retrofit.build().create(SearchServices::class.java)

            val searchCall = call.search(query, filterBy, page, channelId)
            searchCall.enqueue(callback)
        }

        fun sendCommand(text: String, channelId: Long, callback: Callback<MetaPayloadResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChatServices = retrofit.build().create(ChatServices::class.java)
            val fileCall = call.sendCommand(text, channelId)
            fileCall.enqueue(callback)
        }

        fun deleteMessage(messageId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChatServices = retrofit.build().create(ChatServices::class.java)
            val deleteCall = call.deleteMessage(messageId)
            deleteCall.enqueue(callback)
        }

        fun leaveChannel(channelId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val leaveCall = call.leaveChannel(channelId)
            leaveCall.enqueue(callback)
        }

        fun channelInvite(
            channelId: Long, users: String,
            callback: Callback<ChannelInviteResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val inviteCall = call.channelInvite(channelId, users)
            inviteCall.enqueue(callback)
        }

        fun joinChannel(
            channelId: Long, joinAsGuest: Boolean, channelHash: String,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val joinCall = call.joinChannel(channelId, joinAsGuest, channelHash)
            joinCall.enqueue(callback)
        }

        fun activateChannel(
            channelId: Long,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val activateCall = call.activateChannel(channelId)
            activateCall.enqueue(callback)
        }

        fun closeChannel(
            channelId: Long,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val closeCall = call.closeChannel(channelId)
            closeCall.enqueue(callback)
        }

        fun channelKick(
            channelId: Long, userId: Long,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val kickCall = call.channelKick(channelId, userId)
            kickCall.enqueue(callback)
        }

        fun deleteChannel(
            channelId: Long,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            val deleteCall = call.deleteChannel(channelId)
            deleteCall.enqueue(callback)
        }

        fun setUserRole(channelId: Long, userId: Long, role: Int,
                        callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ChannelServices = retrofit.build().create(ChannelServices::class.java)
            // The service takes userId before channelId, while this method lists channelId first.
            val updateCall = call.setUserRole(userId, channelId, role)
            updateCall.enqueue(callback)
        }

        fun rtmConnect(callback: Callback<RtmConnectResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: RtmServices = retrofit.build().create(RtmServices::class.java)
            val rtmCall = call.rtmConnect()
            rtmCall.enqueue(callback)
        }

        fun firebaseConnect(
            token: String, deviceType: String?,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: FirebaseServices = retrofit.build().create(FirebaseServices::class.java)
            val firebaseCall = call.firebaseConnect(token, deviceType)
            firebaseCall.enqueue(callback)
        }

        fun firebaseDisconnect(token: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: FirebaseServices = retrofit.build().create(FirebaseServices::class.java)
            val firebaseCall = call.firebaseDisconnect(token)
            firebaseCall.enqueue(callback)
        }

        fun createFolder(
            fsParent: String, folderName: String, callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: FileServices = retrofit.build().create(FileServices::class.java)
            call.createFolder(fsParent, folderName).enqueue(callback)
        }

        fun copyFile(fsFromPath: String, fsToPath: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: FileServices = retrofit.build().create(FileServices::class.java)
            call.copyFile(fsFromPath, fsToPath).enqueue(callback)
        }

        fun moveFile(fsFromPath: String, fsToPath: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: FileServices = retrofit.build().create(FileServices::class.java)
            call.moveFile(fsFromPath, fsToPath).enqueue(callback)
        }

        fun deleteFile(fsPath: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: FileServices = retrofit.build().create(FileServices::class.java)
            call.deleteFile(fsPath).enqueue(callback)
        }

        fun listFiles(path: String, callback: Callback<FileListResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: FileServices = retrofit.build().create(FileServices::class.java)
            call.listFiles(path).enqueue(callback)
        }

        fun upload(
            fsPath: String, fileName: String,
            fileBytes: ByteArray, size: Long, offset: Long, chunk: Int?, totalChunks: Int?,
            progressListener: ProgressCallback?,
            callback: Callback<MetaResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val refreshRetrofit = retrofit.build()

            // The form field name "file" is fixed; only the file name varies per upload.
            val headerParams = Headers.Builder()
            headerParams.addUnsafeNonAscii(
                "Content-Disposition",
                "form-data; name=\"file\"; filename=\"$fileName\""
            )
            // The whole fileBytes array is handed over together with offset and size. The chunk
            // and totalChunks values go to the service separately, not into the body.
            val requestBody = ProgressRequestBody(fileBytes, offset, size, progressListener)
            val requestParams = headerParams.build()
            val bodyPart = MultipartBody.Part.create(requestParams, requestBody)

            val call: FileServices = refreshRetrofit.create(FileServices::class.java)
            call.upload(
                fsPath, chunk, totalChunks, bodyPart
            )
                .enqueue(callback)
        }

        /**
         * newBuilder() shares the connection pool and dispatcher of okHttpClient and keeps its
         * interceptors, so the Bearer header is still added. The progress interceptor is added
         * only to this copy, so the shared client never wraps bodies.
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
                    // As a network interceptor this runs after the application interceptors and
                    // sees the response as it comes off the connection. Progress is therefore
                    // reported while the callback's ResponseBody is being read.
                    val response = chain.proceed(request)
                    val responseBuilder = response.newBuilder()
                    responseBuilder.body(ProgressResponseBody(response.body(), progressListener))
                    responseBuilder.build()
                }
                .build()

            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(progressClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())

            val call: FileServices =
                retrofit.build().create(FileServices::class.java)

            call.downloadFile(fsPath).enqueue(callback)
        }

        /**
         * Same request as downloadFileWithProgress but on the shared client, so no progress is
         * reported.
         */
        fun downloadFile(fsPath: String, callback: Callback<ResponseBody>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: FileServices = retrofit.build().create(FileServices::class.java)

            call.downloadFile(fsPath).enqueue(callback)
        }

        /**
         * The only blocking method here: it takes no callback and hands back the raw response
         * instead of enqueuing.
         */
        fun getPublicChannelLink(publicChannelRef: String): Response<ResponseBody> {
            val refreshRetrofit = Retrofit.Builder()
            // the public link is requested from the base URL without the "api/v1/" suffix
            if (baseUrl.contains("api/v1/")) {
                refreshRetrofit.baseUrl(baseUrl
                    .substring(0, baseUrl.length - "api/v1/".length)
                )
            } else {
                refreshRetrofit.baseUrl(baseUrl)
            }
            refreshRetrofit.client(okHttpClient)
            refreshRetrofit.addConverterFactory(GsonConverterFactory.create())
            // execute() runs on the calling thread and blocks until the response arrives, so this
            // must not be called on the Android main thread, where NetworkOnMainThreadException is
            // thrown. It throws IOException on network failure and returns a Response for any HTTP
            // status, so the caller has to check isSuccessful() itself. The shared client is used,
            // so the Bearer header goes along when one is set.
            return refreshRetrofit.build().create(ChannelServices::class.java).getPublicUrl(publicChannelRef).execute()
        }

        fun wikiGet(path: String, callback: Callback<ResponseBody>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: WikiServices = retrofit.build().create(WikiServices::class.java)
            call.wikiGet(path).enqueue(callback)
        }

        fun wikiPreview(path: String, markdown: String, callback: Callback<ResponseBody>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val refreshRetrofit = retrofit.build()
            // With a null media type OkHttp encodes the string as UTF-8 and sends no Content-Type
            // header.
            val body = RequestBody.create(null, markdown)
            val call: WikiServices = refreshRetrofit.create(WikiServices::class.java)
            call.wikiPreview(path, body).enqueue(callback)
        }

        fun passwordRecover(email: String, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: PasswordServices = retrofit.build().create(PasswordServices::class.java)
            val recoverCall = call.passwordRecover(email)
            recoverCall.enqueue(callback)
        }

        fun actionList(
            channelId: Long, page: Int, sortBy: String,
            limit: Int, callback: Callback<ActionListResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ActionServices = retrofit.build().create(ActionServices::class.java)
            // The service order is sortBy, limit, page, while this method takes page first.
            val fileCall = call.actionList(channelId, sortBy, limit, page)
            fileCall.enqueue(callback)
        }

        fun actionSearch(
            channelId: Long, searchText: String, callback: Callback<ActionSearchResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ActionServices = retrofit.build().create(ActionServices::class.java)
            val fileCall = call.actionSearch(channelId, searchText)
            fileCall.enqueue(callback)
        }

        fun createAction(
            channelId: Long, name: String, description: String?, status: Int,
            priority: Int, dueDate: Long?, startDate: Long?, userIds: String,
            callback: Callback<ActionCreateResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ActionServices = retrofit.build().create(ActionServices::class.java)
            val fileCall = call.createAction(channelId, name, description, status, priority, dueDate,
                startDate, userIds)
            fileCall.enqueue(callback)
        }

        fun updateAction(
            actionId: Long, name: String?, description: String?, status: Int?,
            priority: Int?, dueDate: Long?, startDate: Long?, channelId2: Long?, users: String?,
            callback: Callback<ActionCreateResponse>
        ) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ActionServices = retrofit.build().create(ActionServices::class.java)
            val fileCall = call.updateAction(actionId, name, description, status, priority,
                dueDate, startDate, channelId2, users)
            fileCall.enqueue(callback)
        }

        fun moveAction(actionId: Long, stMoveToParentId: Long?, moveToPosition: Long?,
                       callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ActionServices = retrofit.build().create(ActionServices::class.java)
            val fileCall = call.moveAction(actionId, stMoveToParentId, moveToPosition)
            fileCall.enqueue(callback)
        }

        fun deleteAction(actionId: Long, callback: Callback<MetaResponse>) {
            val retrofit = Retrofit.Builder()
            retrofit.baseUrl(baseUrl)
            retrofit.client(okHttpClient)
            retrofit.addConverterFactory(GsonConverterFactory.create())
            val call: ActionServices = retrofit.build().create(ActionServices::class.java)
            val fileCall = call.deleteAction(actionId)
            fileCall.enqueue(callback)
        }
    }
}
