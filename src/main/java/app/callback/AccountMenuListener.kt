package app.callback

/**
 * The two choices of the account settings sheet.
 */
interface AccountMenuListener {
    fun onAccountSettingsChosen()
    fun onProfilePictureChosen()
}
