package app.callback

/**
 * This is the app's own interface, not androidx.lifecycle.Lifecycle.
 */
interface Lifecycle {
    fun start()
    fun stop()
}
