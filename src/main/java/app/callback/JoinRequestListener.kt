package app.callback

/**
 * Reject and approve take the same pair of Long values.
 */
interface JoinRequestListener {
    fun onJoinRejected(channelId: Long, userId: Long)
    fun onJoinApproved(channelId: Long, userId: Long)
}
