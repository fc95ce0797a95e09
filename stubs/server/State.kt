package stubs.server

import java.io.File

class SUser(val id: Long, var email: String, var name: String, var password: String?) {
    var phone: String? = null
    var verifyCode: String? = null
    var notifications = 2
    var avatar: ByteArray? = null
    var google = false
    var tokenVersion = 0
    val created = now()
    val fcmTokens = mutableListOf<String>()
}

class Member(val userId: Long, var role: Int) {
    var watermark = 0L
    var muted = false
    var favorite = false
}

class SChannel(val id: Long, var name: String, val ownerId: Long, val oneOne: Boolean = false) {
    var status = 1
    val members = linkedMapOf<Long, Member>()
    val pending = linkedSetOf<Long>()
    var publicRef: String? = null
    var publicHash: String? = null
    var requireApproval = false
    var externalRead = false
    var blurb: String? = null
    /** A channel may come without a files area (its roots then name only the wiki). */
    var filesRoot = true
    val created = now()
    var lastActive = created
}

class SMessage(val id: Long, val channelId: Long, val userId: Long, var content: Any?, val type: Int = 0) {
    var attachments: List<Map<String, Any?>> = emptyList()
    var parentId: Long? = null
    val emoticons = mutableListOf<Triple<String, String, Long>>()
    var edited = false
    var deleted = false
    var ts = now()
}

class SAction(val id: Long, var channelId: Long, var name: String, val createdBy: Long) {
    var parentId: Long? = null
    var desc: String? = null
    var type = 1
    var status = 0
    var due: Long? = null
    var users = listOf<Long>()
    val created = now()
    var updated = created
    var updatedBy = createdBy
}

class SAlert(val id: Long, val userId: Long, val type: Int, val fromId: Long, val channelId: Long, val text: String,
             val messageId: Long? = null, val actionId: Long? = null) {
    var read = false
    val ts = now()
}

/** Everything the stand-in keeps, plus its JSON views (keys as the app's `@Json` names; every non-null model field present). */
class State(val root: File) {
    val users = mutableListOf<SUser>()
    val channels = mutableListOf<SChannel>()
    val messages = mutableListOf<SMessage>()
    val actions = mutableListOf<SAction>()
    val alerts = mutableListOf<SAlert>()
    private var nextId = 1L
    fun id() = nextId++
    var webBase = ""
    val online = mutableSetOf<Long>()

    fun user(id: Long?) = users.find { it.id == id }
    fun userByEmail(email: String) = users.find { it.email.equals(email.trim(), true) }
    fun channel(id: Long?) = channels.find { it.id == id } ?: reject(404, "Channel not found")
    fun message(id: Long?) = messages.find { it.id == id } ?: reject(404, "Message not found")
    fun channelMessages(c: SChannel) = messages.filter { it.channelId == c.id }
    fun unread(c: SChannel, userId: Long): Int {
        val w = c.members[userId]?.watermark ?: return 0
        return messages.count { it.channelId == c.id && it.id > w && it.userId != userId && !it.deleted }
    }
    fun totalUnread(userId: Long) = channels.filter { userId in it.members }.sumOf { unread(it, userId) }

    fun file(path: String): File {
        val clean = path.split('/').filter { it.isNotEmpty() && it != "." }
        if (".." in clean) reject(400, "Invalid path")
        return File(root, clean.joinToString("/"))
    }

    fun createChannel(name: String, owner: SUser, oneOne: Boolean = false): SChannel {
        val c = SChannel(id(), name, owner.id, oneOne)
        c.members[owner.id] = Member(owner.id, 100)
        channels += c
        file("/cf/${c.id}/attachments").mkdirs()
        file("/wf/${c.id}").mkdirs()
        file("/wf/${c.id}/index.md").writeText("# $name\n\nThis is the wiki of **$name**.\n")
        return c
    }

    fun setPublic(c: SChannel, on: Boolean) {
        c.publicRef = if (on) c.publicRef ?: randomText(10) else null
        c.publicHash = if (on) c.publicHash ?: "pub" + randomText(24) else null
    }

    fun userJson(u: SUser, role: Int? = null, self: Boolean = false) = obj(
        "id" to u.id, "email" to u.email, "phone" to u.phone, "display_name" to u.name, "user_role" to (role ?: 20),
        "notifications_config" to u.notifications, "online_status" to (u.id in online), "has_avatar" to (u.avatar != null),
        "created_on" to dateText(u.created), "last_active_on_ts" to now(), "updated_on_ts" to u.created, "created_on_ts" to u.created,
        "unreadMessages" to (if (self) totalUnread(u.id) else 0), "isGoogleAuth" to u.google)

    fun memberJson(c: SChannel, userId: Long) = user(userId)?.let { userJson(it, c.members[userId]?.role ?: 10) }

    fun attachmentsJson(list: List<Map<String, Any?>>) = list.map { obj("ctp" to it["ctp"], "content" to it["content"], "isLocal" to false) }

    fun messageJson(m: SMessage): MutableMap<String, Any?> {
        val c = channels.find { it.id == m.channelId }
        val parent = messages.find { it.id == m.parentId }?.let { p ->
            obj("created_on_ts" to p.ts.toString(), "message_id" to p.id, "content" to (p.content as? String ?: ""),
                "user_id" to p.userId, "attachments" to attachmentsJson(p.attachments), "display_name" to user(p.userId)?.name)
        }
        return obj("id" to m.id, "user_id" to m.userId, "channel_id" to m.channelId, "channel_name" to c?.name,
            "display_name" to (user(m.userId)?.name ?: "Bot"), "content" to (if (m.deleted) "" else m.content),
            "attachments" to attachmentsJson(m.attachments), "message_type" to m.type, "one_one" to (c?.oneOne ?: false),
            "parent_message" to parent, "emoticons" to m.emoticons.map { obj("dn" to it.first, "ev" to it.second, "uid" to it.third) },
            "is_edited" to m.edited, "is_deleted" to m.deleted, "created_on" to dateText(m.ts), "created_on_ts" to m.ts)
    }

    fun channelJson(c: SChannel, userId: Long?): MutableMap<String, Any?> {
        val me = c.members[userId]
        return obj("id" to c.id, "channel_name" to c.name, "member_email" to "channel-${c.id}@team.example",
            "blurb" to c.blurb, "channel_status" to c.status, "one_one" to c.oneOne,
            "public_url" to c.publicRef?.let { "$webBase/u/$it" }, "created_by" to c.ownerId, "owned_by" to c.ownerId,
            "latest_message" to channelMessages(c).lastOrNull { !it.deleted }?.let { messageJson(it) },
            "read_watermark_id" to (me?.watermark ?: 0L), "members" to c.members.keys.mapNotNull { memberJson(c, it) },
            "pending_members" to c.pending.mapNotNull { user(it)?.let { u -> userJson(u, 10) } },
            "unread_count" to (if (userId == null) 0 else unread(c, userId)), "last_active_on_ts" to c.lastActive,
            "created_on_ts" to c.created,
            "channel_roots" to listOfNotNull(obj("type" to "files", "location" to "/cf/${c.id}").takeIf { c.filesRoot }, obj("type" to "wiki", "location" to "/wf/${c.id}")),
            "commands" to listOf("mute" to "Mute this channel", "unmute" to "Unmute this channel", "call" to "Start a call")
                .map { obj("command" to "/" + it.first, "description" to it.second) },
            "muted" to (me?.muted ?: false), "is_favorite" to (me?.favorite ?: false), "user_role" to (me?.role ?: 10),
            "read_status" to c.members.values.map { obj("user_id" to it.userId, "read_watermark" to it.watermark) },
            "allow_external_read" to c.externalRead, "require_join_approval" to c.requireApproval)
    }

    fun actionJson(a: SAction): Map<String, Any?> = obj("id" to a.id, "parent_id" to a.parentId, "channel_id" to a.channelId,
        "channel_name" to channels.find { it.id == a.channelId }?.name, "action_name" to a.name, "action_desc" to a.desc,
        "action_type" to a.type, "action_status" to a.status, "created_on_ts" to a.created, "created_by" to a.createdBy,
        "updated_on_ts" to a.updated, "due_on_ts" to a.due, "updated_by" to a.updatedBy,
        "children" to actions.filter { it.parentId == a.id }.map { actionJson(it) }, "users" to a.users.mapNotNull { user(it)?.let { u -> userJson(u) } })

    fun alertJson(a: SAlert) = obj("alert_id" to a.id, "alert_type" to a.type, "from" to listOfNotNull(user(a.fromId)?.let { userJson(it) }),
        "message_id" to a.messageId, "action_id" to a.actionId, "alert_text" to a.text, "channel_id" to a.channelId,
        "is_read" to a.read, "created_on_ts" to a.ts)

    fun fileJson(path: String, writable: Boolean): Map<String, Any?> {
        val f = file(path); val parts = path.split('/').filter { it.isNotEmpty() }
        val isRoot = parts.size <= 2
        val ts = f.lastModified() / 1000
        val name = if (!isRoot) f.name else if (parts[0] == "f") "My Files" else channels.find { it.id == parts[1].toLongOrNull() }?.name ?: f.name
        return obj("name" to name, "displayname" to name, "fullpath" to path, "parent" to path.substringBeforeLast('/').ifEmpty { "/" },
            "ext" to if (f.isFile) f.extension else null, "type" to if (f.isDirectory) "folder" else "file",
            "size" to if (f.isFile) f.length() else 0L, "modificationts" to ts,
            "canupload" to (writable && f.isDirectory), "cancreatefolder" to (writable && f.isDirectory), "candownload" to f.isFile,
            "canmove" to (writable && !isRoot), "candelete" to (writable && !isRoot))
    }
}
