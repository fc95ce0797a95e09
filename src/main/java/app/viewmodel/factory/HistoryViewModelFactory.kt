/*
 * Builds a HistoryViewModel from the constructor's channel and target message ids for whatever
 * class is requested, and casts it unchecked to T.
 */
package app.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.HistoryViewModel

class HistoryViewModelFactory(
    val channelId: Long,
    val targetMessageId: Long,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = HistoryViewModel(
        channelId,
        targetMessageId
    ) as T
}
