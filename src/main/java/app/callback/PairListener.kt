package app.callback

/**
 * Add and remove take the same pair of Long values.
 */
interface PairListener {
    fun onPairAdded(first: Long, second: Long)
    fun onPairRemoved(first: Long, second: Long)
}
