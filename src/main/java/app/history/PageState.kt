package app.history

class PageState(val channelId: Long, val targetMessageId: Long) {
    /**
     * Blank means no cursor stored, so HistoryViewModel falls back to the encoded targetMessageId.
     */
    var nextCursor = ""
    var hasMore = false
    var hasMoreNewer = false
    var nextCursorNewer = ""
}
