/*
 * Shows a channel's details and, for its owner, permission switches and public-link controls,
 * built from a Channel passed in the arguments under "CHANNEL_EXTRA". onCreate must read the
 * channel before onViewCreated fills the views from it. Every switch, copy and link listener and
 * both network callbacks are built with this fragment. The fragment offers them getChannel,
 * showLoader and the two link requests, each of which calls ASNetwork.channelUpdate.
 */
package app.ui

import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Channel
import com.google.android.material.button.MaterialButton
import unnamed.ChannelSwitchListener

/**
 * Holds one channel for its whole life, and nothing here changes it after onCreate, so the views
 * show the values the channel had when the fragment was created.
 */
class ChannelSettingsFragment: Fragment() {

  private lateinit var channel: Channel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enterTransition = Slide(Gravity.BOTTOM)
    // A missing argument or a null value makes the cast to non-null Channel throw, so the fragment
    // cannot be created without it.
    channel = arguments?.getSerializable("CHANNEL_EXTRA") as Channel
  }

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_channel_settings, container, false)
  }

  override fun onDestroyView() {
    (activity as DashboardActivity).setupDrawer()
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    view.findViewById<TextView>(R.id.channel_settings_name).text = channel.name
    view.findViewById<TextView>(R.id.channel_settings_email).text = channel.email
    view.findViewById<ImageView>(R.id.channel_settings_email_copy)
            .setOnClickListener(ChannelEmailCopyListener(this))

    // A null, empty or whitespace-only blurb hides both the heading and the body, so no empty
    // section is shown.
    if(channel.blurb.isNullOrBlank()) {
      view.findViewById<TextView>(R.id.channel_settings_description_title).visibility = View.GONE
      view.findViewById<TextView>(R.id.channel_settings_description).visibility = View.GONE
    } else {
      view.findViewById<TextView>(R.id.channel_settings_description).text = channel.blurb
    }

    // permission and link settings are only shown to the channel owner
    if(channel.ownedBy == AppState.user.id) {
      view.findViewById<View>(R.id.channel_settings_separator).visibility = View.VISIBLE
      view.findViewById<TextView>(R.id.channel_settings_permissions_title).visibility = View.VISIBLE
      view.findViewById<TextView>(R.id.channel_settings_link_permission_title).visibility = View.VISIBLE
      view.findViewById<Switch>(R.id.channel_settings_link_permission_switch).apply {
        visibility = View.VISIBLE
        // isChecked is set before the listener is attached, so this initial state never reaches
        // the listener; a null flag reads as off.
        isChecked = channel.requireJoinApproval == true
        // The index tells the shared listener class which switch fired: 0 for this join-approval
        // switch and 1 for the content switch below.
        setOnCheckedChangeListener(ChannelSwitchListener(0, this@ChannelSettingsFragment))
      }

      view.findViewById<TextView>(R.id.channel_settings_content_permission_title).visibility = View.VISIBLE
      view.findViewById<Switch>(R.id.channel_settings_content_permission_switch).apply {
        visibility = View.VISIBLE
        isChecked = channel.allowExternalRead == true
        setOnCheckedChangeListener(ChannelSwitchListener(1, this@ChannelSettingsFragment))
      }

      view.findViewById<View>(R.id.channel_settings_link_separator).visibility = View.VISIBLE
      view.findViewById<TextView>(R.id.channel_settings_link_title).visibility = View.VISIBLE
      view.findViewById<TextView>(R.id.channel_settings_link_description).apply {
        visibility = View.VISIBLE
        alpha = 0.5f
      }

      // With no link yet, only the create button shows, with listener index 0. With a link, the
      // URL, its copy icon (index 1) and the delete button (index 2) show instead.
      if(channel.publicUrl.isNullOrBlank()) {
        view.findViewById<MaterialButton>(R.id.channel_settings_link_create_button).apply {
          visibility = View.VISIBLE
          setOnClickListener(ChannelLinkClickListener(0, this@ChannelSettingsFragment))
        }
      } else {
        view.findViewById<TextView>(R.id.channel_settings_link).apply {
          visibility = View.VISIBLE
          text = channel.publicUrl
        }
        view.findViewById<ImageView>(R.id.channel_settings_copy).apply {
          visibility = View.VISIBLE
          setOnClickListener(ChannelLinkClickListener(1, this@ChannelSettingsFragment))
        }
        view.findViewById<MaterialButton>(R.id.channel_settings_link_delete_button).apply {
          visibility = View.VISIBLE
          setOnClickListener(ChannelLinkClickListener(2, this@ChannelSettingsFragment))
        }
      }
    }

  }

  /**
   * Uses requireView, so a call after the view is destroyed, such as one from a late network
   * reply, throws IllegalStateException.
   */
  fun showLoader(show: Boolean) {
    if(show) {
      requireView().findViewById<View>(R.id.channel_settings_loader).visibility = View.VISIBLE
    } else {
      requireView().findViewById<View>(R.id.channel_settings_loader).visibility = View.GONE
    }
  }

  fun getChannel(): Channel {
    return channel
  }

  fun createPublicLink() {
    showLoader(true)
    // Throws if the channel has no id. The flag value is 1 here and 0 in deletePublicLink.
    ASNetwork.channelUpdate(channel.id!!, 1, null, null,
      ChannelLinkCreateCallback(this))
  }

  fun deletePublicLink() {
    showLoader(true)
    // Same request as createPublicLink but with flag 0 and a delete callback; a null channel id
    // throws here too.
    ASNetwork.channelUpdate(channel.id!!, 0, null, null,
      ChannelLinkDeleteCallback(this))
  }
}
