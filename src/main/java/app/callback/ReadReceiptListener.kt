package app.callback

/**
 * Both methods take the same pair of Long values.
 */
interface ReadReceiptListener {
    fun onReceiptAdded(first: Long, second: Long)
    fun onReceiptRemoved(first: Long, second: Long)
}
