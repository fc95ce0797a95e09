/*
 * Copies an input stream into a local file on the IO dispatcher, so a caller on the main thread
 * suspends instead of blocking.
 */
package com.valnenor.android.util

import app.chat.ui.copyInputStreamToFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream

class FileUtils {

    companion object {

        suspend fun saveFile(localFile: File, inputStream: InputStream) = withContext(Dispatchers.IO) {
            localFile.copyInputStreamToFile(inputStream)
        }
    }
}
