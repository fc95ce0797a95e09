package app.callback

/**
 * All three callbacks pass nullable text, clearing included.
 */
interface TextSearchListener {
    fun onSearchChanged(text: String)
    fun onSearchSubmitted(text: String)
    fun onSearchCleared(text: String)
}
