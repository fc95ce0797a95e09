/*
 * Holds process-wide mutable state in a companion object, so every caller shares the same
 * signed-in user, analytics handle, UI modes, sync counters, per-channel message lists and file
 * queues.
 */
package app.shared

import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.User
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File

class AppState {
    companion object {
        lateinit var user: User
        var analytics: FirebaseAnalytics? = null

        var filterMode = 1
        var sortMode = 1
        var requestCode = 42
        var openChannelId = 0L
        @JvmField var syncing = false
        @JvmField var pendingCount = 0
        var messagesByChannel = mutableMapOf<Long, ArrayList<Message>>()
        @JvmField val pendingFiles = arrayListOf<File>()
        @JvmField val uploadQueue = arrayListOf<ASFile>()

        /**
         * Reading user before it is assigned throws, so callers check this first.
         */
        fun hasUser(): Boolean {
            return ::user.isInitialized
        }
    }
}
