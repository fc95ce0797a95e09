/*
 * Shows a bottom sheet of actions for one channel and hands the chosen action to the parent
 * fragment, which must implement ChannelListener. onCreate resolves the listener and reads the
 * channel from the arguments. onViewCreated then hides or relabels rows from the channel's
 * creator, mute, unread, status and favorite fields, and gives each row a
 * ChannelSettingsClickListener with a fixed index. A click calls the matching listener method with
 * the channel or its id and name, then dismisses the sheet. A global layout listener forces the
 * dialog's sheet fully expanded.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.callback.ChannelListener
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.model.Channel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom modal sheet.
 */
class ChannelSettingsSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreate and read by onViewCreated and by every click, so it must hold a value before
     * the view is built.
     */
    lateinit var channel: Channel
    lateinit var callback: ChannelListener

    // @override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the sheet has no parent fragment or the parent does not implement
        // ChannelListener, so the sheet must be shown as a child of such a fragment.
        callback = parentFragment as ChannelListener
        // A missing "CHANNEL_EXTRA" argument yields null, and casting that to the non-null Channel
        // type throws, so the sheet must be created with this argument set.
        channel = arguments?.getSerializable("CHANNEL_EXTRA") as Channel
    }

    // @override
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_channel_settings_bottom_sheet, container, false)
    }

    // @override
    override fun onDestroyView() {
        super.onDestroyView()
    }

    // @override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // only the creator may close, delete or duplicate; everyone else may leave
        if (channel.createdBy != AppState.user.id) {
            // The activation and delete rows hidden here still get click listeners below, but a
            // GONE view cannot be tapped, so only the creator can reach indices 3, 4, 7 and 10.
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_activation).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_delete).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_duplicate).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_leave).visibility = View.GONE
        }

        // show mute or unmute depending on the current state
        if (channel.isMuted == true) {
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_mute).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_unmute).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_mute).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_unmute).visibility = View.GONE
        }

        // check for already read
        if (channel.unreadCount == 0) {
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_mark_read).visibility = View.GONE
        }

        // change the activation status
        if (channel.status == null || channel.status != 2) {
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_activation).setOnClickListener(ChannelSettingsClickListener(4, this))
        } else {
            view.findViewById<ImageView>(R.id.channel_bottom_sheet_activation_icon).setImageResource(R.drawable.ic_reopen)
            view.findViewById<TextView>(R.id.channel_bottom_sheet_activation_text).text = getString(R.string.reopen_label)
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_activation).setOnClickListener(ChannelSettingsClickListener(3, this))
        }

        // determine if to pin/unpin
        if (channel.isFavorite == true) {
            view.findViewById<ImageView>(R.id.channel_bottom_sheet_pin_icon).setImageResource(R.drawable.ic_pin)
            view.findViewById<TextView>(R.id.channel_bottom_sheet_pin_text).text = getString(R.string.channel_unpin)
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_pin).setOnClickListener(ChannelSettingsClickListener(5, this))
        } else {
            view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_pin).setOnClickListener(ChannelSettingsClickListener(6, this))
        }

        // configure components
        view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_delete).setOnClickListener(ChannelSettingsClickListener(7, this))
        view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_members).setOnClickListener(ChannelSettingsClickListener(8, this))
        view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_settings).setOnClickListener(ChannelSettingsClickListener(9, this))
        view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_duplicate).setOnClickListener(ChannelSettingsClickListener(10, this))
        view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_leave).setOnClickListener(ChannelSettingsClickListener(11, this))
        view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_mark_read).setOnClickListener(ChannelSettingsClickListener(0, this))
        view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_mute).setOnClickListener(ChannelSettingsClickListener(1, this))
        view.findViewById<LinearLayout>(R.id.channel_bottom_sheet_unmute).setOnClickListener(ChannelSettingsClickListener(2, this))

        // expand the sheet once it is laid out
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                // fully expanded, no peek height
                val sheetDialog = (dialog as BottomSheetDialog?)
                val bottomSheet = sheetDialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(bottomSheet!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.peekHeight = 0
            }
        })
    }

    /**
     * Runs the channel action for the given index.
     */
    private class ChannelSettingsClickListener internal constructor(private val index: Int, private val sheet: ChannelSettingsSheet) : View.OnClickListener {

        // @override
        override fun onClick(view: View?) {
            // The index is fixed when the listener is built. Each branch calls exactly one
            // listener method and then dismisses the sheet. The id, and for close, delete and
            // leave also the name, are unwrapped with !!, so a null value throws before the sheet
            // is dismissed.
            when (index) {
                0 -> {
                    // For example, a channel with unreadCount 5 leads to onMarkReadChosen(id, 5)
                    // followed by dismiss.
                    sheet.callback.onMarkReadChosen(sheet.channel.id!!, sheet.channel.unreadCount)
                    sheet.dismiss()
                }
                1 -> {
                    sheet.callback.onMuteChosen(sheet.channel.id!!)
                    sheet.dismiss()
                }
                2 -> {
                    sheet.callback.onUnmuteChosen(sheet.channel.id!!)
                    sheet.dismiss()
                }
                3 -> {
                    sheet.callback.onReopenChosen(sheet.channel.id!!)
                    sheet.dismiss()
                }
                4 -> {
                    sheet.callback.onCloseChosen(sheet.channel.id!!, sheet.channel.name!!)
                    sheet.dismiss()
                }
                5 -> {
                    sheet.callback.onUnpinChosen(sheet.channel.id!!)
                    sheet.dismiss()
                }
                6 -> {
                    sheet.callback.onPinChosen(sheet.channel.id!!)
                    sheet.dismiss()
                }
                7 -> {
                    sheet.callback.onDeleteChosen(sheet.channel.id!!, sheet.channel.name!!)
                    sheet.dismiss()
                }
                8 -> {
                    // Members, settings and edit pass the whole Channel object rather than its id,
                    // so these handlers get every field the sheet read.
                    sheet.callback.onMembersChosen(sheet.channel)
                    sheet.dismiss()
                }
                9 -> {
                    sheet.callback.onSettingsChosen(sheet.channel)
                    sheet.dismiss()
                }
                10 -> {
                    sheet.callback.onEditChosen(sheet.channel)
                    sheet.dismiss()
                }
                11 -> {
                    sheet.callback.onLeaveChosen(sheet.channel.id!!, sheet.channel.name!!)
                    sheet.dismiss()
                }

                else -> throw NullPointerException()
            }
        }
    }
}
