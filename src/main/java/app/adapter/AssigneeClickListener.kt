package app.adapter

/**
 * Click reports this row's user to the owning holder's AssigneeListener callback.
 */
class AssigneeClickListener(val holder: AssigneeViewHolder, val user: com.valnenor.android.network.model.User) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        holder.callback.onAssigneeChosen(user)
    }
}
