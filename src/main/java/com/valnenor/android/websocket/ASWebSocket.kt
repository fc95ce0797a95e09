package com.valnenor.android.websocket

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.valnenor.android.network.model.Rtm
import com.valnenor.android.websocket.command.WSAuth
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class ASWebSocket {

    companion object {

        /**
         * Replaced on every reconnect, so sendMessage always writes to the newest socket.
         */
        private lateinit var webSocket : WebSocket

        private lateinit var rtm : Rtm

        private var currentListener: WebSocketListener? = null

        /**
         * Starts with an "init" frame, so observers see a non-null frame before any socket message
         * arrives.
         */
        val wsLiveData = MutableLiveData(WSFrame("init", null, null))

        /**
         * Each frame is handed to the main thread, because OkHttp calls the listener off it (postValue would drop all but the last of a burst).
         */
        fun parseMessage(message: String) {
            val jsonParser = Moshi.Builder().build()
            val wsFrame = jsonParser.adapter(WSFrame::class.java).fromJson(message)
            Handler(Looper.getMainLooper()).post { wsLiveData.value = wsFrame }
        }

        fun initWebSocket(rtm: Rtm) {

            this.rtm = rtm

            val request = Request.Builder()
                    .url(rtm.wsEndpoint)
                    .build()

            // Reconnects whenever the current socket is closed, and a pause after it fails (so a refused
            // connection is not retried in a loop); a replaced one is left closed
            val wsListener = object : WebSocketListener() {
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.i("WebSocket", "onFailure : $t")
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (this == currentListener) initWebSocket(rtm)
                    }, 2000)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    parseMessage(text)
                }

                // Auth goes out on every open, so each reconnected socket is authenticated again.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.i("WebSocket", "onOpen : $response")
                    // the socket may open before newWebSocket has returned it below
                    if (this == currentListener) ASWebSocket.webSocket = webSocket
                    sendAuthFrame()
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.i("WebSocket", "onClosed : code = $code reason = $reason")
                    if (this == currentListener) initWebSocket(rtm)
                }
            }
            currentListener = wsListener
            if (::webSocket.isInitialized) webSocket.close(1000, null)
            webSocket = OkHttpClient.Builder()
                    .build()
                    .newWebSocket(request, wsListener)
        }

        /**
         * sendMessage already skips sending before the first init; this lets callers check up
         * front.
         */
        fun isWSInitialized() = ::webSocket.isInitialized

        /**
         * Needs initWebSocket to have set rtm first, or the lateinit read throws.
         */
        fun sendAuthFrame() {
            val authFrame = WSAuth(
                    "ws_auth",
                    rtm.wsToken
            )
            val authJson = Moshi.Builder().build().adapter(WSAuth::class.java).toJson(authFrame)
            sendMessage(authJson)
        }

        /**
         * Messages sent before initWebSocket are dropped without error.
         */
        fun sendMessage(message: String) {
            if (::webSocket.isInitialized) {
                webSocket.send(message)
            }
        }
    }
}
