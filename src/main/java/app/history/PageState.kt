package app.history

class PageState(val channelId: Long, val timestamp: Long) {
    /**
     * Blank means no cursor stored, so HistoryViewModel falls back to the encoded timestamp.
     */
    var nextCursor = ""
    var hasMore = false
    var hasMoreNewer = false
    var nextCursorNewer = ""
}
