package com.valnenor.android.network.model

import c.i.a.k
import java.io.Serializable

/**
 * Every property is nullable because any of them may be absent. All property types are
 * serializable, so the whole object can be serialized.
 */
data class ASFile constructor(

    @field:k(name = "name") val name: String?,
    @field:k(name = "displayname") val displayName: String?,
    @field:k(name = "fullpath") val path: String?,
    @field:k(name = "displaypath") val displayPath: String?,
    @field:k(name = "parent") val parent: String?,
    @field:k(name = "ext") val extension: String?,
    @field:k(name = "type") val type: String?,
    @field:k(name = "size") val size: Long?,
    @field:k(name = "creation") val creationTime: String?,
    @field:k(name = "modification") val modificationTime: String?,
    @field:k(name = "creationts") val creationTs: Long?,
    @field:k(name = "modificationts") val modificationTs: Long?,
    @field:k(name = "versionidentifier") val versionId: String?,
    @field:k(name = "syncversion") val syncVersion: String?,
    @field:k(name = "canupload") val canUpload: Boolean?,
    @field:k(name = "cancreatefolder") val canCreateFolder: Boolean?,
    @field:k(name = "candownload") val canDownload: Boolean?,
    @field:k(name = "canmove") val canMove: Boolean?,
    @field:k(name = "candelete") val canDelete: Boolean?,

    ) : Serializable {

    /**
     * Only displayName and path are set. The permission flags stay null rather than false, so a
     * check like canUpload == true fails.
     */
    constructor(displayName: String, path: String) :
            this(
                null, displayName, path, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null
            )
}
