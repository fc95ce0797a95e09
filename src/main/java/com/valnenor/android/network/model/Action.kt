/*
 * Holds one action as Moshi decodes it from JSON, with each property tied by @field:Json to a
 * snake_case key. The record nests, because children holds further Action values and users holds
 * User values, so one decode builds the whole tree of actions.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Every property is nullable, so an absent key decodes to null. Only status and children are var,
 * so they can be replaced after decoding.
 */
data class Action (
        @field:Json(name = "id") val id: Long?,
        @field:Json(name = "parent_id") val parentId: Long?,
        @field:Json(name = "channel_id") val channelId: Long?,
        @field:Json(name = "channel_name") val channelName: String?,
        @field:Json(name = "action_name") val name: String?,
        @field:Json(name = "action_desc") val description: String?,
        @field:Json(name = "action_type") val type: Int?,
        @field:Json(name = "action_status") var status: Int?,
        @field:Json(name = "created_on_ts") val createdOn: Long?,
        @field:Json(name = "created_by") val createdBy: Long?,
        @field:Json(name = "updated_on_ts") val updatedOnTs: Long?,
        @field:Json(name = "due_on_ts") val dueOnTs: Long?,
        @field:Json(name = "updated_by") val updatedBy: Long?,
        @field:Json(name = "children") var children: List<Action>?,
        @field:Json(name = "users") val users: List<User>?
): Serializable
