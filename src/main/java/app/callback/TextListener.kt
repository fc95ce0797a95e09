package app.callback

/**
 * The text passed in may be null.
 */
interface TextListener {
    fun onText(text: String)
}
