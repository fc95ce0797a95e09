/*
 * Describes one file or folder entry as Moshi reads it from JSON, with each property bound to a
 * named JSON key through @field:Json. Every property is nullable, so a key missing from the
 * response becomes null instead of causing an error. The class implements java.io.Serializable, so
 * instances can be written out with Java serialization. A secondary constructor builds a minimal
 * entry from only a display name and a path.
 */
package com.valnenor.android.network.model

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * There are two forms of each timestamp: creation and modification as strings, and creationts and
 * modificationts as Long values. The can* permission flags are null when the server leaves them
 * out, so callers must handle three states.
 */
data class ASFile constructor(

    @field:Json(name = "name") val name: String?,
    @field:Json(name = "displayname") val displayName: String?,
    @field:Json(name = "fullpath") val path: String?,
    @field:Json(name = "displaypath") val displayPath: String?,
    @field:Json(name = "parent") val parent: String?,
    @field:Json(name = "ext") val extension: String?,
    @field:Json(name = "type") val type: String?,
    @field:Json(name = "size") val size: Long?,
    @field:Json(name = "creation") val creationTime: String?,
    @field:Json(name = "modification") val modificationTime: String?,
    @field:Json(name = "creationts") val creationTs: Long?,
    @field:Json(name = "modificationts") val modificationTs: Long?,
    @field:Json(name = "versionidentifier") val versionId: String?,
    @field:Json(name = "syncversion") val syncVersion: String?,
    @field:Json(name = "canupload") val canUpload: Boolean?,
    @field:Json(name = "cancreatefolder") val canCreateFolder: Boolean?,
    @field:Json(name = "candownload") val canDownload: Boolean?,
    @field:Json(name = "canmove") val canMove: Boolean?,
    @field:Json(name = "candelete") val canDelete: Boolean?,

    ) : Serializable {

    /**
     * Arguments are positional. displayName goes to the second parameter, path goes to the third
     * (fullpath), and all other seventeen fields are null.
     */
    constructor(displayName: String, path: String) :
            this(
                null, displayName, path, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null
            )
}
