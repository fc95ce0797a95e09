package app.shared

import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.User
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File

class AppState {
    companion object {
        /**
         * Reading user before it is assigned throws, so callers should check hasUser() first.
         */
        lateinit var user: User
        var analytics: FirebaseAnalytics? = null

        var maxRetries = 3
        var syncMode = 1
        var requestCode = 42
        var lastSyncTime = 0L
        var syncing = false
        var pendingCount = 0
        var messagesByChannel = mutableMapOf<Long, ArrayList<Message>>()
        val pendingFiles = arrayListOf<File>()
        val uploadQueue = arrayListOf<ASFile>()

        fun hasUser(): Boolean {
            // True only once user has been assigned.
            return ::user.isInitialized
        }
    }
}
