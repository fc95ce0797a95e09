/*
 * Declares callbacks for search results: a chosen message, file, action or user, and a show-all
 * request for a section given by an Int type.
 */
package app.callback

import android.view.View
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.User

/**
 * onUserClicked takes a View alongside the user.
 */
interface SearchResultListener {
    fun onMessageSelected(message: Message)
    fun onFileClicked(file: ASFile)
    fun onActionClicked(action: Action)
    fun onUserClicked(user: User, loader: View)
    fun onShowAllClicked(sectionType: Int)
}
