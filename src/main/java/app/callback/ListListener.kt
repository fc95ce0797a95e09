package app.callback

/**
 * Both the list and its items may be null.
 */
interface ListListener {
    fun onListPosition(position: Int)
    fun onListItemsChanged(items: MutableList<String>)
}
