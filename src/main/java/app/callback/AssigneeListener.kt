/*
 * Callback that hands the chosen User back to its listener.
 */
package app.callback

import com.valnenor.android.network.model.User

interface AssigneeListener {
    fun onAssigneeChosen(user: User)
}
