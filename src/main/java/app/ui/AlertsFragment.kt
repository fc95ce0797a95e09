/*
 * Shows DashboardActivity's alerts in a RecyclerView and opens ChannelActivity when one is tapped.
 * onViewCreated copies the activity's alerts into the adapter, adds one entries item per alert or
 * a single 110 item when there are none, and replays a slide-in layout animation. The adapter
 * calls onMessageAlertClicked or onActionAlertClicked, which find the channel among the activity's
 * channels and pass it along with its unread alerts. Tapping the icon or the root view pops the
 * back stack, and destroying the view makes the activity reload its alerts.
 */
package app.ui

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.callback.AlertListener
import app.chat.ui.snack
import app.ui.adapter.AlertAdapter
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.model.Alert
import com.valnenor.android.websocket.ASWebSocket

/**
 * Lists the dashboard's alerts and, as the adapter's AlertListener, opens an alert's
 * channel. The activity casts mean this fragment only works inside DashboardActivity.
 */
class AlertsFragment : Fragment(), AlertListener {

    /**
     * Starts with empty lists that onViewCreated fills; passing this makes the fragment the
     * adapter's AlertListener.
     */
    val adapter = AlertAdapter(arrayListOf(), arrayListOf(), this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Fade()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_alerts, container, false)
    }


    override fun onDestroyView() {
        // Each time this view is torn down, for example after a back pop, the dashboard reloads
        // the user's alerts.
        val dashboardActivity = (activity as DashboardActivity)
        dashboardActivity.loadUserAlerts()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.adapter.entries.add(102)
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.alerts_recyclerview).adapter = adapter

        val backButton = requireView().findViewById<ImageView>(R.id.alerts_icon)
        // The header icon and the root view both pop the back stack, so any tap that reaches the
        // root closes the list.
        backButton.setOnClickListener(PopBackClickListener(0, this))
        view.setOnClickListener(PopBackClickListener(1, this))

        val dashboardActivity = activity as DashboardActivity
        val entryAlerts = dashboardActivity.alerts

        // reset the alerts and entries before filling them from the alerts
        this.adapter.alerts.clear()
        this.adapter.entries.clear()

        // For three alerts, alerts gets three items and entries gets three 112 values; with no
        // alerts, entries gets the single 110.
        this.adapter.alerts.addAll(entryAlerts)

        if (entryAlerts.isEmpty()) {
            // row shown when there are no alerts
            this.adapter.entries.add(110)
        } else {
            // one entry for each alert
            for (i in entryAlerts.indices) {
                this.adapter.entries.add(112)
            }
        }

        // The animation is set and scheduled before notifyDataSetChanged, so the rows slide in on
        // the next layout instead of appearing at once.
        val animation = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_in)

        this.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.alerts_recyclerview).layoutAnimation = animation
        this.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.alerts_recyclerview).scheduleLayoutAnimation()

        adapter.notifyDataSetChanged()
    }

    /**
     * Kinds 0 and 1, the two kinds this fragment creates, both pop the back stack; any other kind
     * throws when clicked. The host must be an AppCompatActivity.
     */
    class PopBackClickListener(private val kind: Int, private val fragment: AlertsFragment) : View.OnClickListener {

        override fun onClick(v: View?) {
            return when (kind) {
                0 -> {
                    (fragment.activity as AppCompatActivity).supportFragmentManager.popBackStack()
                }
                1 -> {
                    (fragment.activity as AppCompatActivity).supportFragmentManager.popBackStack()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }

    }

    override fun onMessageAlertClicked(messageId: Long, channelId: Long) {
        val activity = activity as DashboardActivity
        val channels = activity.channels
        val channel = channels.find { it.id == channelId }
        // If the channel is missing or the websocket is not initialised, the method shows a
        // generic error snack and launches nothing.
        if (channel == null || ASWebSocket.isWSInitialized().not()) {
            this.activity?.let { activity ->
                activity.snack(this.context!!.getString(R.string.generic_error))
            }
            return
        }
        // This changes the channel object held in the activity's list before it goes into the
        // intent, so ChannelActivity receives the tapped message as the oldest unread one.
        channel.oldestUnreadMessageId = messageId

        val channelAlerts = arrayListOf<Alert>()
        // Only alerts of this channel whose isRead is exactly false are passed; a channel with two
        // unread alerts and one read one yields two.
        channelAlerts.addAll(activity.alerts.filter { it.isRead == false && it.channelId == channel.id })

        val intent = Intent(this.context, ChannelActivity::class.java)
        intent.putExtra("CHANNEL_EXTRA", channel)
        intent.putExtra("CHANNEL_ALERTS_EXTRA", channelAlerts)
        this.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
    }

    /**
     * Same as onMessageAlertClicked, except the channel's unread marker is left untouched and actionId is
     * added as ACTION_ID_EXTRA.
     */
    override fun onActionAlertClicked(actionId: Long, channelId: Long) {
        val activity = activity as DashboardActivity
        val channels = activity.channels
        val channel = channels.find { it.id == channelId }
        if (channel == null || ASWebSocket.isWSInitialized().not()) {
            this.activity?.let { activity ->
                activity.snack(this.context!!.getString(R.string.generic_error))
            }
            return
        }

        val channelAlerts = arrayListOf<Alert>()
        channelAlerts.addAll(activity.alerts.filter { it.isRead == false && it.channelId == channel.id })

        val intent = Intent(this.context, ChannelActivity::class.java)
        intent.putExtra("CHANNEL_EXTRA", channel)
        intent.putExtra("ACTION_ID_EXTRA", actionId)
        intent.putExtra("CHANNEL_ALERTS_EXTRA", channelAlerts)
        this.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
    }

}
