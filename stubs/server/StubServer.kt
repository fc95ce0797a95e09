/*
 * Stand-in for the app's backend, which can't be had: a small working server for the tests and the start
 * command. It answers the REST API under `http://<loopback>:<port>/api/v1/<method>` in the `{"meta":…}`
 * envelope, keeps users, channels, messages, reactions, actions, alerts and files (on disk in a temporary
 * folder) in memory from the seed in Seed.kt, issues HS256 JWT session tokens with an `exp` claim, serves
 * public links under `/u/<ref>`, and runs the websocket handed out by rtm.connect (`ws_auth`, read/typing/
 * reaction commands, and the chat/channel/alert events the app listens for). It listens on the loopback
 * interface only, on an ephemeral port.
 */
package stubs.server

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger

class StubServer {
    val state = State(Files.createTempDirectory("stub-server").toFile())
    /** Whether handshake asks for reCAPTCHA, so user.create needs the `X-ReCaptchaAndroid-Token` header. */
    var recaptchaEnabled = true
    /** Lifetime of the session tokens issued from now on, in seconds (0 or less: already expired). */
    var tokenLifetimeSeconds = 3600L
    lateinit var apiBase: String
        private set
    private val jwt = Jwt(randomText(32).toByteArray())
    private val server = MockWebServer()
    private val api = Api(this)
    private val sockets = CopyOnWriteArrayList<Socket>()
    private val wsTokens = mutableMapOf<String, Long>()
    private val held = ConcurrentHashMap<String, CountDownLatch>()
    private val slow = ConcurrentHashMap<String, Long>()

    init { Seed.load(state) }

    /** Starts on the loopback interface and returns the API base, `http://<loopback>:<port>/api/v1/`. */
    fun start(): String {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request)
        })
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val loopback = InetAddress.getLoopbackAddress()
        server.start(loopback, 0)
        state.webBase = "http://" + loopback.hostAddress.let { if (':' in it) "[$it]" else it } + ":" + server.port
        apiBase = state.webBase + "/api/v1/"
        return apiBase
    }

    fun shutdown() {
        server.shutdown()
        state.root.deleteRecursively()
    }

    /** Replies to the API [method] (or "u", the public links) wait until the returned latch is counted down, as over a slow network. */
    fun hold(method: String): CountDownLatch = CountDownLatch(1).also { held[method] = it }

    /** The bodies of the API [method]'s replies come [millis] after their headers, as a slow download does. */
    fun slowBody(method: String, millis: Long = 2000) { slow[method] = millis }

    /** While true the websocket address refuses connections, as a server under load does; [refusedSockets] counts them. */
    @Volatile var refuseSockets = false
    val refusedSockets = AtomicInteger()

    /** Runs [block] on the state under the server's lock (for test set-up and checks). */
    fun <T> withState(block: (State) -> T): T = synchronized(state) { block(state) }

    /** The code user.verify expects for an account made by user.create (null once verified). */
    fun verifyCode(email: String): String? = withState { it.userByEmail(email)?.verifyCode }

    /** A valid session token for the account, as user.login would give. */
    fun tokenFor(email: String): String = withState { issueToken(it.userByEmail(email)!!) }

    /** Makes every token issued so far for the account invalid (so user.login.refresh fails too). */
    fun expireTokens(email: String) = withState { it.userByEmail(email)!!.tokenVersion++ }

    /** The push tokens the account registered with firebase.connect and did not disconnect. */
    fun firebaseTokens(email: String): List<String> = withState { it.userByEmail(email)!!.fcmTokens.toList() }

    /** Posts [text] to a channel as another user, with the websocket events and alerts that follow; returns the message id. */
    fun postAs(email: String, channelId: Long, text: String): Long =
        withState { post(it.channel(channelId), it.userByEmail(email)!!, text).id }

    /** Sends the typing event of [email] in a channel to its other members. */
    fun typingAs(email: String, channelId: Long) = withState { typing(it.userByEmail(email)!!, it.channel(channelId)) }

    /** Marks a channel read to its end by [email], as its app's ws_all_read_notification does. */
    fun readAs(email: String, channelId: Long) = withState { read(it.userByEmail(email)!!, it.channel(channelId), null) }

    internal fun issueToken(u: SUser): String = jwt.issue(obj("sub" to u.id.toString(), "uid" to u.id, "email" to u.email,
        "ver" to u.tokenVersion, "iat" to now(), "exp" to now() + tokenLifetimeSeconds))

    /** The account of a valid token; [expiredToo] also takes an expired one (user.login.refresh renews those). */
    internal fun userOf(token: String, expiredToo: Boolean = false): SUser? {
        val c = jwt.claims(token) ?: return null
        if (!expiredToo && ((c["exp"] as? Number)?.toLong() ?: 0L) <= now()) return null
        return state.user((c["uid"] as? Number)?.toLong())?.takeIf { it.tokenVersion == (c["ver"] as? Number)?.toInt() }
    }

    internal fun wsToken(u: SUser) = randomText(32).also { wsTokens[it] = u.id }

    private fun route(request: RecordedRequest): MockResponse {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // recorded requests are not kept
        val segs = request.requestUrl?.pathSegments().orEmpty().filter { it.isNotEmpty() }
        return try {
            when {
                segs == listOf("ws") -> if (refuseSockets) { refusedSockets.incrementAndGet(); reject(503, "Try again later") }
                    else MockResponse().withWebSocketUpgrade(Socket())
                segs.size == 2 && segs[0] == "u" -> {
                    held["u"]?.await(20, TimeUnit.SECONDS)
                    withState { st ->
                        val c = st.channels.find { it.publicRef == segs[1] && it.publicHash != null } ?: reject(404, "This link is not valid")
                        MockResponse().setResponseCode(302).setHeader("Location", "/channel/${c.id}/${c.publicHash}")
                    }
                }
                segs.firstOrNull() == "channel" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<html><body>Open this channel in the app.</body></html>")
                segs.size >= 3 && segs[0] == "api" && segs[1] == "v1" -> {
                    held[segs[2]]?.await(20, TimeUnit.SECONDS)
                    withState { api.handle(segs[2], "/" + segs.drop(3).joinToString("/"), Req(request)) }
                        .apply { slow[segs[2]]?.let { setBodyDelay(it, TimeUnit.MILLISECONDS) } }
                }
                else -> reject(404, "Not found")
            }
        } catch (e: ApiError) {
            api.json(e.code, obj("meta" to obj("ok" to false, "error" to e.message)))
        } catch (e: Exception) {
            api.json(500, obj("meta" to obj("ok" to false, "error" to "Server error: $e")))
        }
    }

    internal fun post(c: SChannel, u: SUser, content: Any?, type: Int = 0, attachments: List<Map<String, Any?>> = emptyList(), parentId: Long? = null): SMessage {
        val m = SMessage(state.id(), c.id, u.id, content, type)
        m.attachments = attachments
        m.parentId = parentId?.takeIf { p -> state.messages.any { it.id == p && it.channelId == c.id } }
        state.messages += m
        c.lastActive = m.ts
        c.members[u.id]?.watermark = m.id
        // The sender's app shows its own message itself; a bot message it did not write goes to it too.
        val payload = obj("message" to state.messageJson(m), "channel_id" to c.id)
        c.members.keys.filter { it != u.id || type == 5 }.forEach { push(it, "chat.postMessage", payload) }
        if (content is String) Regex("\\[[^\\]]*]\\(user://(\\w+)\\)").findAll(content).map { it.groupValues[1] }
            .flatMap { if (it.equals("all", true)) c.members.keys.asSequence() else sequenceOf(it.toLongOrNull()) }
            .filterNotNull().filter { it != u.id && it in c.members }.toSet()
            .forEach { alert(SAlert(state.id(), it, 40, u.id, c.id, "${c.name}: [${u.name}](user://${u.id}) mentioned you: $content", messageId = m.id)) }
        return m
    }

    internal fun pushUpdate(m: SMessage) {
        val payload = obj("message" to state.messageJson(m), "channel_id" to m.channelId)
        state.channels.find { it.id == m.channelId }?.members?.keys?.forEach { push(it, "chat.updateMessage", payload) }
    }

    internal fun alert(a: SAlert) {
        state.alerts += a
        push(a.userId, "alert.notification", state.alertJson(a))
    }

    private fun typing(u: SUser, c: SChannel) {
        val payload = obj("user" to state.userJson(u), "channel_id" to c.id)
        c.members.keys.filter { it != u.id }.forEach { push(it, "chat.userTyping", payload) }
    }

    private fun push(userId: Long, event: String, payload: Any?) {
        val frame = Json.write(obj("event" to event, "meta" to obj("api" to event), "payload" to payload))
        sockets.filter { it.userId == userId }.forEach { it.ws?.send(frame) }
    }

    /** Marks a channel read up to [messageId] (or to its end) and tells every member, each with its own counts. */
    private fun read(u: SUser, c: SChannel, messageId: Long?) {
        val me = c.members[u.id] ?: return
        me.watermark = maxOf(me.watermark, messageId ?: state.channelMessages(c).lastOrNull()?.id ?: 0)
        c.members.keys.forEach {
            push(it, "channel.updateReadStatus", obj("channel_id" to c.id, "user_id" to u.id, "read_watermark_id" to me.watermark,
                "unread_count" to state.unread(c, it), "total_unread_count" to state.totalUnread(it)))
        }
    }

    private fun command(s: Socket, text: String) {
        val m = Json.read(text) as? Map<*, *> ?: return
        fun str(vararg k: String) = k.firstNotNullOfOrNull { m[it]?.toString() }
        fun long(vararg k: String) = k.firstNotNullOfOrNull { (m[it] as? Number)?.toLong() ?: (m[it] as? String)?.toLongOrNull() }
        val cmd = str("command", "type")
        if (cmd == "ws_auth") {
            wsTokens[str("auth_token", "authToken")]?.let { s.userId = it; state.online += it }
            return
        }
        val u = state.user(s.userId) ?: return
        when (cmd) {
            "ws_all_read_notification" -> read(u, state.channel(long("channel_id", "channelId")), null)
            "ws_read_notification" -> read(u, state.channel(long("channel_id", "channelId")), long("message_id", "messageId"))
            "ws_typing" -> state.channel(long("channel_id", "channelId")).takeIf { u.id in it.members }?.let { typing(u, it) }
            "ws_reaction" -> {
                val msg = state.message(long("message_id", "messageId"))
                val ev = str("emoji_value", "emoji") ?: return
                if (u.id !in state.channel(msg.channelId).members) return
                val mine = msg.emoticons.find { it.third == u.id && it.second == ev }
                if (mine != null) msg.emoticons -= mine else msg.emoticons += Triple(u.name, ev, u.id)
                pushUpdate(msg)
            }
        }
    }

    private inner class Socket : WebSocketListener() {
        var ws: WebSocket? = null
        @Volatile var userId = 0L

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; sockets += this }
        override fun onMessage(webSocket: WebSocket, text: String) {
            withState { try { command(this, text) } catch (e: ApiError) { Unit } }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() {
            sockets -= this
            withState { st -> if (sockets.none { it.userId == userId }) st.online -= userId }
        }
    }
}
