/*
 * Extension on MessagesFragment that acknowledges, on the IO dispatcher, the adapter's alerts tied
 * to the given messages.
 */
package com.valnenor.android.fragment

import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun MessagesFragment.checkAlerts(visibleMessages: List<Message>) {
    // Acknowledge the alerts that belong to the visible messages
    CoroutineScope(Dispatchers.IO).launch {
        visibleMessages.forEach { message ->
            adapter.alerts.find { it.messageId == message.id }?.let {
                val callback = AckCallback()
                ASNetwork.ackAlert(it.id, callback)
            }
        }
    }
}
