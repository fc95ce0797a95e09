/*
 * Serves content URIs for tests as a picker would. A file's name and MIME type both come from the
 * URI's last segment, and nothing is stored.
 */
package com.valnenor.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.net.URLConnection

/** What a picker (gallery, files) hands back: content URIs named by their last segment; tests register their bytes. */
class PickedContent : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * The type is guessed from the extension: image/png for .png, and application/octet-stream
     * when nothing matches.
     */
    override fun getType(uri: Uri): String = URLConnection.guessContentTypeFromName(uri.lastPathSegment) ?: "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
