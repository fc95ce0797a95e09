/*
 * Serializable channel record with a numeric id, an optional hash and a name.
 */
package com.valnenor.android.data

import java.io.Serializable

data class PublicChannel(
        val id: Long,
        val hash: String?,
        val name: String) :
        Serializable
