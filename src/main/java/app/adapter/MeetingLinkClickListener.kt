package app.adapter

import android.view.View
import com.valnenor.android.network.model.BotMessage

class MeetingLinkClickListener(private val match: MatchResult, private val holder: BotMessageViewHolder, private val message: BotMessage) : View.OnClickListener {
    override fun onClick(v: View?) {
        // "[label](meeting://id)" -> "id"
        val meetingId = match.value.substringAfter("]").replace("(meeting://", "").replace(")", "")
        // An empty address is passed when i18n, params or the address is null.
        holder.callback.onMeetingLinkClicked(meetingId, message.i18n?.params?.serverAddress ?: "")
    }
}
