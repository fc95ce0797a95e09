/*
 * Answers the app's API calls in tests from the in-memory state shared through srv.state. Req
 * reads one recorded request: form fields win over query parameters, a multipart body yields an
 * uploaded file, and the token comes from a Bearer header, then the token query parameter, then a
 * token header. handle picks its branch by method name. Most branches first resolve the caller
 * through caller, me, member or inChannel, which end the request through reject when the token,
 * the membership or the role falls short. Replies are JSON carrying meta.ok, raw bytes, or HTML
 * rendered from markdown. Paths under f, cf and wf are checked by access.
 */
package stubs.server

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLConnection
import java.util.Base64
import javax.imageio.ImageIO

/** One API request: query, form or raw body, multipart file and the caller. */
internal class Req(val raw: RecordedRequest) {
    val body: ByteArray = raw.body.readByteArray()
    private val type = raw.getHeader("Content-Type") ?: ""
    private val form = if (type.startsWith("application/x-www-form-urlencoded")) parseForm(String(body)) else emptyMap()
    val upload by lazy { if (type.startsWith("multipart/")) multipartFile(type, body) else null }
    fun p(name: String): String? = form[name] ?: raw.requestUrl?.queryParameter(name)
    fun str(name: String) = p(name) ?: reject(400, "Missing $name")
    fun long(name: String) = str(name).toLongOrNull() ?: reject(400, "Invalid $name")
    fun longOrNull(name: String) = p(name)?.toLongOrNull()
    fun flag(name: String) = p(name)?.let { it == "1" || it.equals("true", true) }
    val token: String? = raw.getHeader("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
        ?: raw.requestUrl?.queryParameter("token")?.ifEmpty { null } ?: raw.getHeader("token")
}

/** The caller: a signed-in user, or a guest holding a public channel's hash. */
internal class Caller(val user: SUser?, val guest: SChannel?)

internal class Api(private val srv: StubServer) {
    private val st = srv.state
    private val md = Parser.builder().build()
    private val html = HtmlRenderer.builder().build()

    fun json(code: Int, body: Any?): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(Json.write(body))

    private fun ok(vararg p: Pair<String, Any?>) = json(200, obj("meta" to obj("ok" to true), *p))
    private fun bytes(data: ByteArray, type: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(Buffer().write(data))

    private fun caller(r: Req): Caller {
        val t = r.token ?: reject(401, "Please sign in")
        if (t.startsWith("pub")) return Caller(null, st.channels.find { it.publicHash == t } ?: reject(401, "This link is no longer valid"))
        return Caller(srv.userOf(t) ?: reject(401, "Your session has expired. Please sign in again"), null)
    }
    private fun me(r: Req) = caller(r).user ?: reject(403, "Please sign in to do this")
    private fun member(c: SChannel, u: SUser, minRole: Int = 0): Member {
        val m = c.members[u.id] ?: reject(403, "You are not a member of this channel")
        if (m.role < minRole) reject(403, "You do not have permission to do this")
        return m
    }
    private fun inChannel(r: Req, minRole: Int = 0): Triple<SUser, SChannel, Member> {
        val u = me(r); val c = st.channel(r.long("channel_id")); return Triple(u, c, member(c, u, minRole))
    }
    private fun readable(r: Req, c: SChannel): SUser? {
        val who = caller(r)
        if (who.guest != null) { if (who.guest.id != c.id) reject(403, "No access to this channel"); return null }
        member(c, who.user!!); return who.user
    }

    fun handle(method: String, sub: String, r: Req): MockResponse = when (method) {
        "handshake" -> ok("settings" to obj("giphyKey" to "", "recaptchaEnabled" to (if (srv.recaptchaEnabled) "1" else "0"),
            "recaptchaV2SiteKey" to "", "recaptchaV3SiteKey" to "", "recaptchaAndroidSiteKey" to "stub-site-key", "wrtcServerAddress" to st.webBase))
        "user.login" -> {
            val u = st.userByEmail(r.str("user"))
            if (u == null || u.password == null || u.password != r.str("password")) reject(401, "Wrong e-mail or password")
            if (u.verifyCode != null) reject(403, "Please verify your account first")
            ok("token" to srv.issueToken(u), "user" to st.userJson(u, self = true))
        }
        "user.login.refresh" -> ok("token" to srv.issueToken(r.token?.let { srv.userOf(it, expiredToo = true) } ?: reject(401, "Your session has expired. Please sign in again")))
        "oauth.google" -> {
            val token = r.str("id_token") // an e-mail, or a JWT whose payload holds one
            val text = token + " " + token.split('.').takeIf { it.size == 3 }?.let { runCatching { String(Base64.getUrlDecoder().decode(it[1])) }.getOrNull() }
            val email = Regex("[^\\s\"@]+@[^\\s\"@.]+\\.[^\\s\"]+").find(text)?.value ?: reject(401, "Google sign-in failed")
            val u = st.userByEmail(email) ?: SUser(st.id(), email, email.substringBefore('@'), null).also { st.users += it }
            u.google = true; u.verifyCode = null
            ok("token" to srv.issueToken(u), "user" to st.userJson(u, self = true))
        }
        "user.create" -> {
            if (srv.recaptchaEnabled && r.raw.getHeader("X-ReCaptchaAndroid-Token").isNullOrBlank()) reject(400, "Captcha check failed")
            val email = r.str("email").trim()
            if (!email.contains('@')) reject(400, "Please enter a valid e-mail")
            if (st.userByEmail(email) != null) reject(409, "An account with this e-mail already exists")
            val u = SUser(st.id(), email, r.str("name"), r.str("password")).apply { verifyCode = randomDigits(6) }
            st.users += u
            json(200, obj("meta" to obj("ok" to true, "message" to "We sent a verification code to $email"), "user" to st.userJson(u)))
        }
        "user.verify" -> {
            val u = st.userByEmail(r.str("user")) ?: reject(404, "Account not found")
            if (u.verifyCode != null && u.verifyCode != r.str("verify_code").trim()) reject(400, "Wrong verification code")
            u.verifyCode = null; ok()
        }
        "password.recover" -> { r.str("opt_email"); ok() }
        "password.update" -> {
            val u = me(r)
            if (r.long("user_id") != u.id) reject(403, "You can only change your own password")
            if (u.password != null && u.password != r.str("current_password")) reject(400, "The current password is wrong")
            u.password = r.str("new_password"); ok()
        }
        "user.profile.set" -> {
            val u = me(r)
            r.p("name")?.let { if (it.isBlank()) reject(400, "The name cannot be empty"); u.name = it.trim() }
            r.p("phone")?.let { u.phone = it.trim() }
            ok("user" to st.userJson(u, self = true))
        }
        "user.notifications.manage" -> { me(r).notifications = r.long("notification_option").toInt(); ok() }
        "user.alerts" -> { val u = me(r); ok("alerts" to st.alerts.filter { it.userId == u.id }.reversed().map { st.alertJson(it) }) }
        "user.alert.ack" -> {
            val u = me(r); val id = r.long("alert_id")
            (st.alerts.find { it.id == id && it.userId == u.id } ?: reject(404, "Alert not found")).read = true; ok()
        }
        "user.image.set" -> { me(r).avatar = (r.upload ?: reject(400, "Missing file")).second; ok() }
        "user.image.get" -> { caller(r); image(st.user(r.longOrNull("user_id"))?.avatar, 0x5C6BC0) }
        "channel.image.get" -> { caller(r); st.channel(r.longOrNull("channel_id")); image(null, 0x26A69A) }
        "channel.list" -> {
            val u = me(r); val open = r.flag("exclude_closed") == true
            ok("channels" to st.channels.filter { u.id in it.members && (!open || it.status == 1) }
                .sortedByDescending { it.lastActive }.map { st.channelJson(it, u.id) })
        }
        "channel.info" -> { val c = st.channel(r.long("channel_id")); ok("channel" to st.channelJson(c, readable(r, c)?.id)) }
        "channel.create" -> {
            val u = me(r); val name = r.str("channel_name").trim()
            if (name.isEmpty()) reject(400, "Please enter a channel name")
            val c = st.createChannel(name, u)
            r.longOrNull("copy_from_channel_id")?.let { st.channel(it).members.values.forEach { m -> c.members.getOrPut(m.userId) { Member(m.userId, m.role) } } }
            r.p("users").orEmpty().split(',', ';', ' ').filter { it.isNotBlank() }.forEach { ref ->
                val who = ref.trim().toLongOrNull()?.let { st.user(it) } ?: st.userByEmail(ref) ?: invitee(ref)
                if (who != null && who.id !in c.members) c.members[who.id] = Member(who.id, 20)
            }
            if (r.flag("allow_join") == true) st.setPublic(c, true)
            ok("channel" to st.channelJson(c, u.id))
        }
        "channel.update" -> {
            val (u, c) = inChannel(r, 50)
            when {
                r.p("allow_join") != null -> st.setPublic(c, r.flag("allow_join")!!)
                r.p("require_join_approval") != null -> c.requireApproval = r.flag("require_join_approval")!!
                r.p("allow_external_read") != null -> c.externalRead = r.flag("allow_external_read")!!
                else -> reject(400, "Nothing to update")
            }
            ok("channel" to st.channelJson(c, u.id))
        }
        "channel.one-on-one" -> {
            val u = me(r); val other = st.user(r.long("with_user_id")) ?: reject(404, "User not found")
            val c = st.channels.find { it.oneOne && it.members.keys == setOf(u.id, other.id) }
                ?: st.createChannel("${u.name}, ${other.name}", u, true).also { it.members[other.id] = Member(other.id, 100) }
            ok("channel" to st.channelJson(c, u.id))
        }
        "channel.invite" -> {
            val (_, c) = inChannel(r, 20)
            val added = r.str("users").split(',', ';', '\n').filter { it.isNotBlank() }.mapNotNull { ref ->
                (st.userByEmail(ref) ?: st.users.find { it.name.equals(ref.trim(), true) } ?: invitee(ref))?.also {
                    c.pending -= it.id; if (it.id !in c.members) c.members[it.id] = Member(it.id, 20)
                }
            }
            if (added.isEmpty()) reject(400, "No user found for \"${r.str("users")}\"")
            ok("users" to added.map { st.userJson(it, c.members[it.id]!!.role) })
        }
        "channel.join" -> {
            val u = me(r); val c = st.channel(r.long("channel_id"))
            if (c.publicHash == null || r.p("public_hash") != c.publicHash) reject(403, "This channel cannot be joined with this link")
            if (u.id in c.members) Unit
            else if (r.flag("require_approval") == true || c.requireApproval) c.pending += u.id
            else c.members[u.id] = Member(u.id, 20)
            ok()
        }
        "channel.approveJoin", "channel.removeJoin" -> {
            val (_, c) = inChannel(r, 50)
            val id = r.long("user_id")
            if (!c.pending.remove(id)) reject(404, "No pending request from this user")
            if (method == "channel.approveJoin") c.members[id] = Member(id, 20)
            ok()
        }
        "channel.kick" -> {
            val (_, c) = inChannel(r, 50)
            val id = r.long("user_id")
            if (id == c.ownerId) reject(403, "The owner cannot be removed")
            c.members.remove(id) ?: reject(404, "Not a member"); ok()
        }
        "channel.user.setrole" -> {
            val (_, c) = inChannel(r, 50)
            val role = r.long("user_role").toInt()
            if (role !in listOf(10, 20, 30, 50, 100)) reject(400, "Invalid role")
            (c.members[r.long("user_id")] ?: reject(404, "Not a member")).role = role; ok()
        }
        "channel.leave" -> {
            val (u, c) = inChannel(r)
            if (u.id == c.ownerId && !c.oneOne) reject(403, "The owner cannot leave the channel")
            c.members.remove(u.id); ok()
        }
        "channel.close", "channel.activate" -> {
            val (_, c) = inChannel(r, 50)
            c.status = if (method == "channel.close") 2 else 1; ok()
        }
        "channel.remove" -> {
            val (u, c) = inChannel(r)
            if (u.id != c.ownerId) reject(403, "Only the owner can delete the channel")
            st.channels -= c; st.messages.removeAll { it.channelId == c.id }; st.actions.removeAll { it.channelId == c.id }
            st.file("/cf/${c.id}").deleteRecursively(); st.file("/wf/${c.id}").deleteRecursively(); ok()
        }
        "channel.favorite", "channel.unfavorite" -> {
            inChannel(r).third.favorite = method == "channel.favorite"; ok()
        }
        "channel.history" -> history(r)
        "chat.postmessage" -> {
            val (u, c) = inChannel(r, 10)
            if (c.status != 1) reject(403, "This channel is closed")
            val paths = (Json.read(r.p("attachments") ?: "[]") as? List<*>).orEmpty().map { it.toString() }
            val text = r.p("text").orEmpty()
            if (text.isBlank() && paths.isEmpty()) reject(400, "The message is empty")
            val m = srv.post(c, u, text, attachments = paths.map { attachment(it) }, parentId = r.longOrNull("quote_message_id"))
            ok("message_id" to m.id)
        }
        "chat.updatemessage" -> {
            val u = me(r); val m = st.message(r.long("message_id"))
            if (m.userId != u.id || m.deleted) reject(403, "You can only edit your own messages")
            m.content = r.str("text"); m.edited = true; srv.pushUpdate(m); ok()
        }
        "chat.deletemessage" -> {
            val u = me(r); val m = st.message(r.long("message_id"))
            if (m.userId != u.id && (st.channel(m.channelId).members[u.id]?.role ?: 0) < 50) reject(403, "You can only delete your own messages")
            m.deleted = true; srv.pushUpdate(m); ok()
        }
        "chat.command" -> {
            val (u, c, mb) = inChannel(r)
            when (r.str("text").trim().substringBefore(' ')) {
                "/mute" -> { mb.muted = true; ok("payload" to obj("muted" to true)) }
                "/unmute" -> { mb.muted = false; ok("payload" to obj("muted" to false)) }
                "/call" -> {
                    val hash = randomText(16)
                    val params = obj("user_name" to u.name, "user_id" to u.id, "server_address" to st.webBase, "call_hash" to hash)
                    srv.post(c, u, obj("type" to 1, "bot_message" to "[${u.name}](user://${u.id}) started a call. [Join the call](meeting://$hash)",
                        "i18n" to obj("key" to "bot.start_call", "count" to 0, "params" to params)), type = 5)
                    ok("payload" to obj("hash" to hash, "server_address" to st.webBase))
                }
                else -> reject(400, "Unknown command ${r.str("text").trim()}")
            }
        }
        "search.query" -> search(me(r), r)
        "action.list" -> {
            val (_, c) = inChannel(r)
            val status = r.longOrNull("status")?.toInt()
            var list = st.actions.filter { it.channelId == c.id && it.parentId == null && (status == null || it.status == status) }
            if (r.p("sort_by") == "due_date") list = list.sortedBy { it.due ?: Long.MAX_VALUE }
            if (r.p("sort_desc") == "1") list = list.reversed()
            ok("actions" to list.map { st.actionJson(it) })
        }
        "action.create" -> {
            val (u, c) = inChannel(r, 20)
            val a = SAction(st.id(), c.id, r.str("action_name").trim().ifEmpty { reject(400, "Please enter a name") }, u.id)
            a.parentId = r.longOrNull("parent_id")?.also { p -> if (st.actions.none { it.id == p && it.channelId == c.id }) reject(404, "Parent action not found") }
            a.desc = r.p("action_desc"); a.type = r.p("action_type")?.toIntOrNull() ?: 1; a.status = r.p("action_status")?.toIntOrNull() ?: 0
            a.due = r.longOrNull("action_due_date")?.takeIf { it > 0 }
            st.actions.add(0, a); assign(a, r.p("user_ids"), u)
            ok("action" to st.actionJson(a))
        }
        "action.update" -> {
            val u = me(r); val a = action(r, u)
            r.p("action_name")?.let { a.name = it }; r.p("action_desc")?.let { a.desc = it }
            r.p("action_type")?.toIntOrNull()?.let { a.type = it }; r.p("action_status")?.toIntOrNull()?.let { a.status = it }
            r.longOrNull("action_due_date")?.let { a.due = it.takeIf { d -> d > 0 } }
            r.longOrNull("parent_id")?.let { a.parentId = it.takeIf { p -> p > 0 } }
            r.longOrNull("channel_id")?.takeIf { it != a.channelId }?.let { to ->
                member(st.channel(to), u, 20); a.parentId = null
                (listOf(a) + st.actions.filter { it.parentId == a.id }).forEach { it.channelId = to }
            }
            a.updated = now(); a.updatedBy = u.id; assign(a, r.p("user_ids"), u)
            ok("action" to st.actionJson(a))
        }
        "action.move" -> {
            val u = me(r); val a = action(r, u)
            val under = r.longOrNull("under"); val after = r.longOrNull("after")
            a.parentId = under; st.actions.remove(a)
            val at = st.actions.indexOfFirst { it.id == after }
            st.actions.add(if (at >= 0) at + 1 else 0, a); a.updated = now(); ok()
        }
        "action.delete" -> { val a = action(r, me(r)); st.actions.removeAll { it == a || it.parentId == a.id }; ok() }
        "action.search" -> {
            val (_, c) = inChannel(r)
            val q = r.p("search").orEmpty()
            ok("results" to st.actions.filter { it.channelId == c.id && it.name.contains(q, true) }
                .map { obj("id" to it.id, "highlight" to highlight(it.name, q), "name" to it.name) })
        }
        "file.list" -> {
            val who = caller(r); val path = r.p("fspath").orEmpty().trimEnd('/')
            val paths = if (path.isEmpty()) {
                val u = who.user ?: reject(403, "No access")
                listOf("/f/${u.id}") + st.channels.filter { u.id in it.members }.map { "/cf/${it.id}" }
            } else {
                val dir = st.file(access(who, path, false))
                if (!dir.isDirectory) reject(404, "Folder not found")
                dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })).map { "$path/${it.name}" }
            }
            ok("total" to paths.size, "files" to paths.map { st.fileJson(it, writable(who, it)) })
        }
        "file.upload" -> {
            val who = caller(r); val dir = st.file(access(who, r.str("fspath"), true))
            if (!dir.isDirectory) reject(404, "Folder not found")
            val (name, data) = r.upload ?: reject(400, "Missing file")
            val f = File(dir, File(name).name); val start = r.longOrNull("start") ?: 0
            if (start == 0L) f.writeBytes(data)
            else if (f.length() != start) reject(400, "Chunk out of order") else f.appendBytes(data)
            ok()
        }
        "file.download" -> download(r, st.file(access(caller(r), r.str("fspath"), false)))
        "file.thumb" -> {
            val f = st.file(access(caller(r), r.str("fspath"), false))
            val img = (if (f.isFile) ImageIO.read(f) else null) ?: reject(404, "No preview for this file")
            val w = r.longOrNull("width")?.toInt() ?: 200; val h = r.longOrNull("height")?.toInt() ?: 200
            val scale = minOf(1.0, w.toDouble() / img.width, h.toDouble() / img.height)
            val out = BufferedImage(maxOf(1, (img.width * scale).toInt()), maxOf(1, (img.height * scale).toInt()), BufferedImage.TYPE_INT_ARGB)
            out.createGraphics().apply { drawImage(img, 0, 0, out.width, out.height, null); dispose() }
            bytes(ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray(), "image/png")
        }
        "file.create" -> {
            val parent = st.file(access(caller(r), r.str("fsparent"), true))
            val f = File(parent, File(r.str("fsname").trim()).name)
            if (f.exists() || !f.mkdir()) reject(409, "${f.name} cannot be created there"); ok()
        }
        "file.move", "file.copy" -> {
            val who = caller(r)
            val from = r.str("fsfrompath"); val to = r.str("fstopath")
            val src = st.file(access(who, from, method == "file.move")); val dst = st.file(access(who, to, true))
            if (!src.exists() || from.split('/').count { it.isNotEmpty() } <= 2) reject(403, "${src.name} cannot be moved or copied")
            if (dst.exists() || !dst.parentFile.isDirectory || dst.canonicalPath.startsWith(src.canonicalPath + "/")) reject(409, "${dst.name} cannot go there")
            src.copyRecursively(dst); if (method == "file.move") src.deleteRecursively(); ok()
        }
        "file.delete" -> {
            val path = r.str("fspath"); val f = st.file(access(caller(r), path, true))
            if (path.split('/').count { it.isNotEmpty() } <= 2) reject(403, "A root folder cannot be deleted")
            if (!f.exists()) reject(404, "File not found")
            f.deleteRecursively(); ok()
        }
        "wiki.get" -> {
            val f = st.file(if (r.token == null && sub.startsWith("/wf/")) sub else access(caller(r), sub, false))
            if (!f.isFile) reject(404, "Page not found")
            if (f.extension == "md") page(f.readText()) else download(r, f)
        }
        "wiki.preview" -> page(String(r.body))
        "rtm.connect" -> ok("rtm" to obj("ws_endpoint" to st.webBase.replace("http", "ws") + "/ws", "ws_token" to srv.wsToken(me(r))))
        "firebase.connect" -> {
            val u = me(r)
            r.p("previous_token")?.let { u.fcmTokens -= it }
            r.str("token").let { if (it !in u.fcmTokens) u.fcmTokens += it }; ok()
        }
        "firebase.disconnect" -> { me(r).fcmTokens -= r.str("token"); ok() }
        else -> reject(404, "Unknown method $method")
    }

    /** An account made for an e-mail that has none yet (it signs in after password.recover/google). */
    private fun invitee(ref: String): SUser? = ref.trim().takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }
        ?.let { e -> SUser(st.id(), e, e.substringBefore('@'), null).also { st.users += it } }

    private fun image(data: ByteArray?, colour: Int) =
        if (data != null) bytes(data, URLConnection.guessContentTypeFromStream(data.inputStream()) ?: "image/jpeg") else bytes(solidPng(64, colour), "image/png")

    private fun page(markdown: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<html><head><meta charset=\"utf-8\"></head><body>" + html.render(md.parse(markdown)) + "</body></html>")

    private fun download(r: Req, f: File): MockResponse {
        if (!f.isFile) reject(404, "File not found")
        val type = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
        val all = f.readBytes()
        val range = Regex("bytes=(\\d+)-(\\d*)").find(r.raw.getHeader("Range") ?: "")?.destructured
        val from = range?.component1()?.toInt()?.takeIf { it < all.size } ?: return bytes(all, type).setHeader("Accept-Ranges", "bytes")
        val to = minOf(range.component2().toIntOrNull() ?: all.size, all.size - 1)
        return bytes(all.copyOfRange(from, to + 1), type, 206).setHeader("Content-Range", "bytes $from-$to/${all.size}")
    }

    /** Checks the caller may read (or write) a path under `/f/<user>`, `/cf/<channel>` or `/wf/<channel>`; returns it. */
    private fun access(who: Caller, path: String, write: Boolean): String {
        val parts = path.split('/').filter { it.isNotEmpty() }
        val id = parts.getOrNull(1)?.toLongOrNull() ?: reject(404, "File not found")
        val allowed = when (parts[0]) {
            "f" -> who.user?.id == id
            "cf", "wf" -> if (who.guest != null) who.guest.id == id && who.guest.externalRead && !write
                else st.channels.find { it.id == id }?.members?.get(who.user?.id)?.let { !write || it.role >= 20 } == true
            else -> false
        }
        if (!allowed) reject(403, "No access to $path")
        return path
    }
    private fun writable(who: Caller, path: String) = try { access(who, path, true); true } catch (e: ApiError) { false }

    private fun attachment(path: String): Map<String, Any?> {
        val f = st.file(path)
        if (!f.isFile) reject(404, "Attachment not found: $path")
        val image = f.extension.lowercase() in listOf("png", "jpg", "jpeg", "gif")
        return obj("ctp" to "ATTACHMENT_TYPE_FILE", "content" to obj("path" to path, "file" to f.name, "size" to f.length(), "has_thumb" to image))
    }

    private fun action(r: Req, u: SUser): SAction {
        val id = r.long("action_id")
        val a = st.actions.find { it.id == id } ?: reject(404, "Action not found")
        member(st.channel(a.channelId), u, 20); return a
    }

    private fun assign(a: SAction, ids: String?, by: SUser) {
        if (ids == null) return
        val before = a.users
        a.users = ids.split(',').mapNotNull { it.trim().toLongOrNull() }.filter { st.user(it) != null }
        val c = st.channel(a.channelId)
        (a.users - before.toSet() - by.id).forEach {
            srv.alert(SAlert(st.id(), it, 50, by.id, c.id, "${c.name}: [${by.name}](user://${by.id}) assigned you [${a.name}](action://${a.id})", actionId = a.id))
        }
    }

    private fun history(r: Req): MockResponse {
        val c = st.channel(r.long("channel_id")); readable(r, c)
        val all = st.channelMessages(c)
        val limit = r.longOrNull("limit")?.toInt() ?: 50; val newer = r.longOrNull("limit_newer")?.toInt() ?: 0
        val cursor = r.p("cursor").orEmpty().let {
            if (it.isBlank()) "" else try { String(Base64.getMimeDecoder().decode(it.trim())).trim() } catch (e: Exception) { "" }
        }
        val parts = cursor.split(':')
        val page: List<SMessage>; val low: Long; val high: Long
        when {
            parts.size == 3 && parts[0] == "b" -> { // older than parts[1]; the client already holds up to parts[2]
                page = all.filter { it.id < parts[1].toLong() }.takeLast(limit)
                low = page.firstOrNull()?.id ?: parts[1].toLong(); high = parts[2].toLong()
            }
            parts.size == 3 && parts[0] == "a" -> { // newer than parts[1]; the client already holds down to parts[2]
                page = all.filter { it.id > parts[1].toLong() }.take(newer)
                high = page.lastOrNull()?.id ?: parts[1].toLong(); low = parts[2].toLong()
            }
            else -> { // "" = the latest page; otherwise a message id (the last one read): `limit` up to it and `limit_newer` after it
                val at = cursor.toLongOrNull()
                val split = if (at == null) all.size else all.count { it.id <= at }
                page = all.subList(maxOf(0, split - limit), if (at == null) split else minOf(all.size, split + newer))
                low = page.firstOrNull()?.id ?: all.getOrNull(split)?.id ?: Long.MAX_VALUE
                high = page.lastOrNull()?.id ?: all.getOrNull(split - 1)?.id ?: 0
            }
        }
        val more = all.any { it.id < low }; val moreNewer = all.any { it.id > high }
        fun enc(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        return ok("messages" to page.reversed().map { st.messageJson(it) }, "has_more" to more, "has_more_newer" to moreNewer,
            "next_cursor" to (if (more) enc("b:$low:$high") else ""), "next_cursor_newer" to (if (moreNewer) enc("a:$high:$low") else ""))
    }

    private fun search(u: SUser, r: Req): MockResponse {
        val q = r.str("query").trim(); val scope = r.p("scope")?.ifEmpty { null }
        val limit = r.longOrNull("limit")?.toInt() ?: 20
        val only = r.longOrNull("channel")
        val mine = st.channels.filter { u.id in it.members && (only == null || it.id == only) }
        val out = mutableListOf<Map<String, Any?>>()
        fun add(type: String, hl: List<String?>, value: () -> Any?) {
            if (hl.any { it != null } && (scope == null || scope == type)) out += obj("type" to type, "highlighted" to hl.filterNotNull(), type to value())
        }
        st.messages.filter { m -> m.type != 5 && !m.deleted && mine.any { it.id == m.channelId } }.reversed()
            .forEach { add("message", listOf(highlight(it.content as? String, q))) { st.messageJson(it) } }
        st.actions.filter { a -> mine.any { it.id == a.channelId } }
            .forEach { add("action", listOf(highlight(it.name, q), highlight(it.desc, q))) { st.actionJson(it) } }
        (listOf("/f/${u.id}").takeIf { only == null }.orEmpty() + mine.flatMap { listOf("/cf/${it.id}", "/wf/${it.id}") }).forEach { root ->
            st.file(root).walk().drop(1).forEach { f ->
                val path = root + "/" + f.relativeTo(st.file(root)).invariantSeparatorsPath
                add("file", listOf(highlight(f.name, q))) { st.fileJson(path, writable(Caller(u, null), path)) }
            }
        }
        st.users.filter { it.id != u.id && (only == null || mine.any { c -> it.id in c.members }) }
            .forEach { add("user", listOf(highlight(it.name, q), highlight(it.email, q))) { st.userJson(it) } }
        return ok("results" to out.take(limit))
    }
}
