/*
 * Models one user account as exchanged with the network layer, with Moshi mapping each annotated
 * field to its snake_case JSON key. Almost every property is nullable, so any JSON key that is
 * absent can be left as null. The unannotated token, unreadMessages and isGoogleAuth fields are
 * keyed by their property names. Two secondary constructors build partial users for the cases
 * where only an id and name, or only a token, are known.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Because this is a data class, the var properties (password, role, notifConfig, token,
 * unreadMessages, isGoogleAuth) feed into equals and hashCode, so changing one after the object is
 * placed in a hashed collection changes its hash.
 */
data class User(
        @field:Json(name = "id")
        val id: Long?,
        @field:Json(name = "email")
        val email: String?,
        @field:Json(name = "phone")
        val phone: String?,
        @field:Json(name = "password")
        var password: String?,
        @field:Json(name = "display_name")
        val name: String?,
        @field:Json(name = "user_role")
        var role: Int?,
        @field:Json(name = "account_status")
        val accountStatus: Int?,
        @field:Json(name = "approval_status")
        val approvalStatus: Int?,
        @field:Json(name = "trust_level")
        val trustLevel: Int?,
        @field:Json(name = "notifications_config")
        var notifConfig: Int?,
        @field:Json(name = "online_status")
        val onlineStatus: Boolean?,
        @field:Json(name = "has_avatar")
        val hasAvatar: Boolean?,
        @field:Json(name = "is_auto_pwd")
        val autoPwd: Boolean?,
        @field:Json(name = "is_terms_agreed")
        val termsAgreed: Boolean?,
        @field:Json(name = "is_tour_complete")
        val tourComplete: Boolean?,
        @field:Json(name = "date_format")
        val dateFormat: String?,
        @field:Json(name = "time_format")
        val timeFormat: String?,
        @field:Json(name = "lang_code")
        val langCode: String?,
        @field:Json(name = "invited_by")
        val invitedBy: Long?,
        @field:Json(name = "is_pwd_reset")
        val pwdReset: Boolean?,
        @field:Json(name = "is_locked")
        val locked: Boolean?,
        @field:Json(name = "last_active_on")
        val lastActiveOn: String?,
        @field:Json(name = "created_on")
        val createdOn: String?,
        @field:Json(name = "updated_on")
        val updatedOn: String?,
        @field:Json(name = "updated_by")
        val updatedBy: Long?,
        @field:Json(name = "user_fs_roots")
        val fsRoots: List<FsRoot>?,
        @field:Json(name = "last_active_on_ts")
        val lastActiveTs: Long?,
        @field:Json(name = "updated_on_ts")
        val updatedOnTs: Long?,
        @field:Json(name = "created_on_ts")
        val createdOnTs: Long?,
        var token: String?,
        var unreadMessages: Int,
        var isGoogleAuth: Boolean
) : Serializable {
        // Fills the 32 primary-constructor slots by position: userName lands in the fifth slot
        // (name), and every other nullable field, token included, gets null, with unreadMessages 0
        // and isGoogleAuth false. Reordering the primary parameters would silently shift these
        // positional arguments.
        constructor(id: Long, userName: String) :
                this(id, null, null, null, userName, null, null, null, null,
                        null, null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null, null, null, null, 0, false)

        // Token-only user with a placeholder id
        constructor(token: String) :
                this(-42L, null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null, null, null, token, 0, false)
}
