package app.callback

/**
 * Start and finish are separate calls with no arguments.
 */
interface LoadCallback {
    fun onLoadStarted()
    fun onLoadFinished()
}
