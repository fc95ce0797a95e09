package app.callback

/**
 * The path passed in may be null.
 */
interface DestinationListener {
    fun onDestinationChosen(path: String)
}
