/*
 * Reacts to each observed value by treating it as a WSFrame; for frames with event
 * "alert.notification", Moshi maps the payload to an Alert, which is appended to the dashboard's
 * alerts.
 */
package app.ui.listener

import androidx.lifecycle.Observer
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.model.Alert
import com.valnenor.android.websocket.WSFrame
import com.squareup.moshi.Moshi

class AlertObserver<T>(private val activity: DashboardActivity): Observer<T> {

    override fun onChanged(value: T?) {
        val frame = value as WSFrame
        if (frame.event == "alert.notification") {
            var parser = Moshi.Builder().build()
            val alert = parser.adapter(Alert::class.java).fromJsonValue(frame.payload)!!
            activity.alerts.add(alert)
        }
    }
}
