/*
 * Describes a channel as exchanged with the server, for Moshi to decode and encode: each
 * constructor property is bound through its backing field to a snake_case JSON key, and nested
 * members, roots, commands and read statuses decode into their own model types. Nearly every
 * property is nullable so that absent keys can become null, except unreadCount, lastActiveOnTs and
 * createdOnTs. Serializable allows Java serialization, which succeeds only if every non-null
 * nested object is serializable too.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

data class Channel(
    @field:Json(name = "id") val id: Long?,
    @field:Json(name = "team_id") val teamId: Long?,
    @field:Json(name = "channel_name") val name: String?,
    @field:Json(name = "member_email") val email: String?,
    @field:Json(name = "blurb") val blurb: String?,
    @field:Json(name = "channel_status") val status: Int?,
    @field:Json(name = "is_auto_closed") val autoClosed: Boolean?,
    @field:Json(name = "one_one") val oneOnOne: Boolean?,
    @field:Json(name = "has_logo") val hasLogo: Boolean?,
    @field:Json(name = "close_after_days") val closeAfterDays: Int?,
    @field:Json(name = "last_active_on") val lastActiveOn: String?,
    @field:Json(name = "public_url") val publicUrl: String?,
    @field:Json(name = "created_on") val createdOn: String?,
    @field:Json(name = "created_by") val createdBy: Long?,
    @field:Json(name = "owned_by") val ownedBy: Long?,
    @field:Json(name = "updated_on") val updatedOn: String?,
    @field:Json(name = "updated_by") val updatedBy: Long?,
    @field:Json(name = "latest_message") val latestMessage: Message?,
    @field:Json(name = "read_watermark_id") var oldestUnreadMessageId: Long?,
    @field:Json(name = "members") val members: List<User>?,
    @field:Json(name = "pending_members") val pendingMembers: List<User>?,
    @field:Json(name = "unread_count") var unreadCount: Int,
    @field:Json(name = "last_active_on_ts") val lastActiveOnTs: Long,
    @field:Json(name = "created_on_ts") val createdOnTs: Long,
    @field:Json(name = "channel_roots") val channelRoots: List<FsRoot>?,
    @field:Json(name = "commands") val commands: List<Command>?,
    @field:Json(name = "muted") val isMuted: Boolean?,
    @field:Json(name = "is_favorite") val isFavorite: Boolean?,
    @field:Json(name = "user_role") val userRole: Int?,
    @field:Json(name = "read_status") val readStatus: List<ReadStatus>?,
    @field:Json(name = "total_fs_count") val totalFsCount: Int?,
    @field:Json(name = "total_file_count") val totalFileCount: Int?,
    @field:Json(name = "total_folder_count") val totalFolderCount: Int?,
    @field:Json(name = "total_fs_size") val totalFsSize: Long?,
    @field:Json(name = "allow_external_read") val allowExternalRead: Boolean?,
    @field:Json(name = "require_join_approval") val requireJoinApproval: Boolean?,
    var isReadOnly: Boolean?, var readOnlyHash: String?
): Serializable
