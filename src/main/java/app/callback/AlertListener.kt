/*
 * Alert taps: a message or action id, each with its channel id.
 */
package app.callback

interface AlertListener {
    fun onMessageAlertClicked(messageId: Long, channelId: Long)
    fun onActionAlertClicked(actionId: Long, channelId: Long)
}
