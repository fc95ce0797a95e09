package app.callback

/**
 * The destination passed in may be null.
 */
interface DestinationListener {
    fun onDestinationChosen(destination: String)
}
