package stubs.server

/**
 * The state the stand-in starts with. Ids are fixed: users 1-3, channels 4-7, then messages, actions and alerts.
 * Ann owns General (Ben manager, Cat collaborator) and the public channel News (link open, files readable);
 * Ben owns Design (Ann full collaborator, Cat waiting for approval); Ann and Cat share a one-on-one channel.
 * Ann has 2 unread messages in General, one of them mentioning her (an unread alert).
 */
object Seed {
    const val ANN = 1L
    const val BEN = 2L
    const val CAT = 3L
    const val GENERAL = 4L
    const val DESIGN = 5L
    const val NEWS = 6L
    const val ANN_CAT = 7L
    val PASSWORDS = mapOf("ann@team.example" to "secret1", "ben@team.example" to "secret2", "cat@team.example" to "secret3")

    fun load(s: State) {
        val (ann, ben, cat) = listOf("Ann Archer", "Ben Baker", "Cat Carter").map { name ->
            val email = name.substringBefore(' ').lowercase() + "@team.example"
            SUser(s.id(), email, name, PASSWORDS[email]).also { s.users += it }
        }
        ann.phone = "+1 555 0101"
        val general = s.createChannel("General", ann).apply {
            blurb = "Everything about the team"
            members[ben.id] = Member(ben.id, 50); members[cat.id] = Member(cat.id, 20)
        }
        val design = s.createChannel("Design", ben).apply {
            members[ann.id] = Member(ann.id, 30); pending += cat.id; requireApproval = true
        }
        val news = s.createChannel("News", ann).apply { members[ben.id] = Member(ben.id, 20); externalRead = true }
        s.setPublic(news, true)
        val direct = s.createChannel("Ann Archer, Cat Carter", ann, true).apply { members[cat.id] = Member(cat.id, 100) }

        s.file("/cf/${general.id}/attachments/photo.png").writeBytes(solidPng(48, 0xE57373))
        s.file("/cf/${general.id}/notes.txt").writeText("Meeting notes\n- agenda\n- minutes\n")
        s.file("/cf/${general.id}/Reports").mkdirs()
        s.file("/cf/${news.id}/announcement.txt").writeText("The office opens at nine.\n")
        s.file("/f/${ann.id}/readme.txt").apply { parentFile.mkdirs(); writeText("Ann's own files.\n") }
        listOf(ben, cat).forEach { s.file("/f/${it.id}").mkdirs() }
        s.file("/wf/${general.id}/index.md").writeText("# General\n\nWelcome to the **team wiki**.\n\n- [Onboarding](onboarding.md)\n")
        s.file("/wf/${general.id}/onboarding.md").writeText("# Onboarding\n\n1. Read the notes\n2. Say hello\n")

        val start = now() - 6 * 3600
        fun say(c: SChannel, u: SUser, text: String, minute: Int) =
            SMessage(s.id(), c.id, u.id, text).also { it.ts = start + minute * 60; s.messages += it; c.lastActive = it.ts }
        say(general, ann, "Welcome to the team channel!", 0)
        say(general, ben, "Thanks Ann, glad to be here.", 5)
        say(general, cat, "Here is the photo from the offsite.", 10).attachments = listOf(obj("ctp" to "ATTACHMENT_TYPE_FILE",
            "content" to obj("path" to "/cf/${general.id}/attachments/photo.png", "file" to "photo.png", "size" to s.file("/cf/${general.id}/attachments/photo.png").length(), "has_thumb" to true)))
        val readUpTo = say(general, ann, "Lovely, thanks Cat.", 15)
        say(general, cat, "Who prepares the agenda for Monday?", 60)
        val mention = say(general, ben, "[Ann Archer](user://${ann.id}) could you take the agenda?", 65)
        say(design, ben, "First logo drafts are in the files tab.", 30)
        say(design, ann, "I like the second one.", 40)
        say(news, ann, "The office opens at nine from next week.", 20)
        say(direct, cat, "Hi Ann, do you have a minute later?", 90)
        val lastDirect = say(direct, ann, "Sure, after lunch.", 95)

        s.channels.forEach { c -> s.channelMessages(c).lastOrNull()?.let { last -> c.members.values.forEach { it.watermark = last.id } } }
        general.members[ann.id]!!.watermark = readUpTo.id
        direct.members.values.forEach { it.watermark = lastDirect.id }
        s.alerts += SAlert(s.id(), ann.id, 40, ben.id, general.id, "General: [Ben Baker](user://${ben.id}) mentioned you: ${mention.content}", messageId = mention.id)

        val agenda = SAction(s.id(), general.id, "Prepare the agenda", ben.id).apply { desc = "Topics for Monday"; due = now() + 86400; users = listOf(ann.id) }
        val room = SAction(s.id(), general.id, "Book the meeting room", ann.id).apply { parentId = agenda.id; users = listOf(cat.id) }
        val minutes = SAction(s.id(), general.id, "Send the minutes", cat.id).apply { status = 1 }
        val logo = SAction(s.id(), design.id, "Draft the logo", ben.id).apply { users = listOf(ben.id); due = now() + 3 * 86400 }
        s.actions += listOf(agenda, room, minutes, logo)
    }
}
