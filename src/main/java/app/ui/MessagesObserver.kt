/*
 * Reacts to each page of channel messages from a LiveData and merges it into the fragment's
 * adapter. A null value shows a history error snack and nothing else. Otherwise the page goes
 * either to MessagesFragment.onMessagesLoaded or is inserted at the top with matching view types.
 * The fast-forward button is then slid by whether newer messages remain. The web socket observer
 * is attached after the first non-null page.
 */
package app.ui

import android.animation.ObjectAnimator
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.snack
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.fragment.MessagesFragment
import com.valnenor.android.network.model.Message
import com.valnenor.android.websocket.ASWebSocket
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MessagesObserver constructor(
  private val fragment: MessagesFragment
): Observer<Any> {
  override fun onChanged(value: Any?) {
    val messages = value as List<Message>?

    if(messages == null) {
      fragment.activity?.snack(fragment.getString(R.string.channel_history_error))
    } else {
      // An empty adapter always takes the onMessagesLoaded path.
      if(fragment.adapter.items.isEmpty()) {
        MessagesFragment.onMessagesLoaded(fragment, messages)
      } else {
        val loadedFrom = fragment.adapter.items[0].createdOnTs ?: 0L
        val loadedTill = if(messages.isNotEmpty()) messages[0].createdOnTs ?: 0L else 0L
        // First timestamps are compared, with null read as 0. If the shown first is 5000 and the
        // page's first is 4000, the page goes to onMessagesLoaded. If the page's first is 6000 or
        // 5000, it is inserted at the top. An empty page counts as 0, so it goes to
        // onMessagesLoaded.
        val loadedRelevant = loadedFrom > loadedTill

        // an older page is prepended, anything else replaces the list
        if(loadedRelevant) MessagesFragment.onMessagesLoaded(fragment, messages) else {
          fragment.adapter.items.addAll(0, messages)

          // view type codes per message kind
          val viewTypes = messages
                  .map { msg ->
                    when {
                      msg.type == 5 -> 105
                      msg.userId == AppState.user.id -> 104
                      else -> 103
                    }
                  }
                  .toMutableList()
          // items and itemTypes both grow at index 0 by the same count, so each type stays at its
          // message's position.
          fragment.adapter.itemTypes.addAll(0, viewTypes)
          fragment.adapter.notifyItemRangeInserted(0, messages.size)

          val recyclerView = fragment.requireView().findViewById<RecyclerView>(R.id.messages_recyclerview)
          // Removing first keeps the listener registered once, however many pages are inserted.
          recyclerView.removeOnScrollListener(fragment.scrollListener)
          recyclerView.addOnScrollListener(fragment.scrollListener)
        }
      }

      val fastForward = fragment.requireView().findViewById<FloatingActionButton>(R.id.messages_fast_forward)
      // The !! throws unless viewModel is set; 0 returns the button to its rest offset, and 200
      // moves it 200 pixels down.
      if(fragment.viewModel!!.state.hasMoreNewer) {
        val translation = ObjectAnimator.ofFloat(fastForward, "translationY", 0f)
        translation.setDuration(300).start()
      } else {
        val translation = ObjectAnimator.ofFloat(fastForward, "translationY", 200f)
        translation.setDuration(300).start()
      }

      if(!fragment.webSocketObserved) {
        // The flag is set first so later pages add no second socket observer, which is bound to
        // the fragment's lifecycle.
        fragment.webSocketObserved = true
        ASWebSocket.wsLiveData.observe(fragment, MessagesSocketObserver(fragment))
      }
    }
  }
}
