/*
 * Countdown that only sets the messages fragment's timerFinished flag once the given time has
 * elapsed.
 */
package app.ui

import android.os.CountDownTimer
import com.valnenor.android.fragment.MessagesFragment

class MessageDelayTimer(val messagesFragment: MessagesFragment, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        messagesFragment.timerFinished = true
    }

    override fun onTick(millisUntilFinished: Long) {

    }
}
