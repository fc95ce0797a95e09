/*
 * Opens the holder's popup for the user fixed at construction; the clicked view is ignored.
 */
package app.adapter

class UserSelectClickListener(
        val holder: MessageViewHolder,
        val user: com.valnenor.android.network.model.User?
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        MessageViewHolder.showUserPopup(holder, user!!)
    }
}
