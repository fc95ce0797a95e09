/*
 * Builds a form that creates a channel, or duplicates one passed under "CHANNEL_EXTRA", from a
 * name, a public switch and a group of closable member chips. Typing in the emails field filters a
 * suggestion popup drawn from members of the dashboard's channels. Picking a user, or committing
 * typed text, adds an entry to `selectedEmails` and a chip. `submitChannel` joins those entries
 * with commas and sends them, with the name, the source id and a "1"/"0" public flag, to
 * `ASNetwork.channelCreate`. Views come from `findCachedView`, whose cache `onDestroyView` clears
 * so a recreated view is looked up afresh.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.callback.SuggestionListener
import app.chat.ui.SuggestionPopups
import app.chat.ui.snack
import app.shared.AppState
import app.ui.adapter.UserSuggestionAdapter
import c.c.a.a.Utils
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.Command
import com.valnenor.android.network.model.User
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import unnamed.NewChannelCreateListener
import kotlin.math.roundToInt

class NewChannelFragment : Fragment(), TextWatcher, SuggestionListener {
  /**
   * This holds user ids as strings from picked suggestions alongside typed or copied email
   * addresses, in the order they are later sent.
   */
  val selectedEmails = ArrayList<String>()
  /**
   * It starts empty; `onCreate` fills its users and the unfiltered list.
   */
  val adapter = UserSuggestionAdapter(ArrayList(), this)
  var popup: PopupWindow? = null
  var channel: Channel? = null

  fun submitChannel() {
    val imm = context
      ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(
      findCachedView<EditText>(R.id.fragment_new_channel_name)?.windowToken, 0
    )
    // Commits text still in the emails field, so an address typed but never confirmed is included
    // in the request.
    addEmailFromInput()

    val name =
      Utils.getTextString(findCachedView(R.id.fragment_new_channel_name), "fragment_new_channel_name")
    // A blank name stops here, before the loader shows or any request is sent.
    if (name.isBlank()) {
      activity?.snack(getString(R.string.create_channel_no_name))
      return
    }
    var members: String? = null
    for (i in selectedEmails.indices) {
      if (members.isNullOrBlank()) members = ""
      members = Utils.stringBuilder(members).append(selectedEmails[i]).toString()
      // A comma is added only between items, never after the last one.
      if (i < selectedEmails.size - 1) {
        members = Utils.concat2(members, ",")
      }
    }
    findCachedView<View>(R.id.fragment_new_channel_loader)?.visibility = View.VISIBLE
    val isPublic = if (findCachedView<Switch>(R.id.fragment_new_channel_public_switch)?.isChecked == true) {
      "1"
    } else {
      "0"
    }
    // No source id means a fresh channel; with one, the same call is logged as a duplicate.
    if (channel?.id == null) {
      AppState.analytics?.logEvent(
        "create_channel",
        null,
      )
    } else {
      AppState.analytics?.logEvent(
        "duplicate_channel",
        null,
      )
    }
    ASNetwork.channelCreate(
      name, members, channel?.id, isPublic, CreateChannelCallback(
        this)
    )
  }
  override fun beforeTextChanged(
    s: CharSequence?, start: Int, count: Int, after: Int) = Unit
  override fun onTextChanged(
    s: CharSequence?, start: Int, before: Int, count: Int) = Unit

  override fun afterTextChanged(
    s: Editable?) {
    val query = s.toString()
    // A blank query only hides the popup and leaves the adapter's filter unchanged.
    if (query.isBlank()) {
      popup?.dismiss()
      return
    }

    adapter.filter(query)
    // Density is rounded to a whole scale. For example, 2.625 becomes 3, so one row is 46 × 3 =
    // 138 px and the popup sits 12 px up.
    val dp = resources.displayMetrics.density.roundToInt()
    val height = 46 * dp
    val width = findCachedView<EditText>(
      R.id.fragment_new_channel_emails)?.measuredWidth ?: 0

    // A new popup is made when none exists or the last one was hidden; a showing popup is only
    // repositioned and resized.
    if (popup == null || popup?.isShowing == false) {
      popup?.dismiss()
      popup = SuggestionPopups.createSuggestionsPopup(
        context!!, width, adapter)
      popup?.showAsDropDown(
        findCachedView(R.id.fragment_new_channel_emails), 0, -4 * dp)

    } else {
      // The height caps at four rows. At scale 2, six matches give 4 × 92 = 368 px and two matches
      // give 184 px.
      popup?.update(findCachedView(
        R.id.fragment_new_channel_emails),
        0,
        -4 * dp,
        width,
        if (adapter.filteredUsers.size > 4) 4 * height else height * adapter.filteredUsers.size)
    }
  }

  override fun onActionPicked(
    action: Action) = Unit

  override fun onCommandPicked(
    command: Command) = Unit

  override fun onUserPicked(user: User) {
    // is user already selected?
    if (selectedEmails.indexOf(user.id.toString()) > -1) {
      findCachedView<EditText>(R.id.fragment_new_channel_emails)?.setText("")
      return
    }
    selectedEmails.add(user.id.toString())

    val chip = Chip(context, null)
    chip.setChipDrawable(ChipDrawable.createFromResource(
      context!!, R.xml.chip))
    chip.text = user.name
    // Closing the chip drops both the chip and the id, so the same user can be picked again.
    chip.setOnCloseIconClickListener { findCachedView<ChipGroup>(
      R.id.fragment_new_channel_chipgroup)?.removeView(chip)
      selectedEmails.remove(user.id.toString())
    }

    findCachedView<ChipGroup>(
      R.id.fragment_new_channel_chipgroup)?.addView(chip)
    findCachedView<EditText>(R.id.fragment_new_channel_emails)?.setText("")
  }

  fun <T : View> findCachedView(viewId: Int): T? {
    if (viewCache == null) {
      viewCache = HashMap()
    }
    // A miss with no root view returns null without caching. A miss with a root view caches the
    // lookup result even when it is null, so that id is not searched again until the cache is
    // cleared. The cast is unchecked, so `T` must match the real view type.
    var cachedView = viewCache!!.get(viewId)
    if (cachedView == null) {
      var view = getView()
      if (view == null) {
        return null
      } else {
        cachedView = view.findViewById(viewId)
        viewCache!!.put(viewId, cachedView)
      }
    }
    return cachedView as T?
  }

  var viewCache: HashMap<Int, View?>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enterTransition = Slide(Gravity.BOTTOM)
    channel = arguments?.getSerializable("CHANNEL_EXTRA") as Channel?
    (activity as DashboardActivity?)?.channels?.map {
      it.members?.let { members ->
        members.forEach { member ->
          if (member.id != AppState.user.id) {
            if (!adapter.users.any { it.id == member.id }) {
              adapter.users.add(member)
            }
          }
        }
      }
    }
    // The filtered list starts with every user, so the popup lists all of them until a query
    // filters it.
    adapter.filteredUsers.addAll(adapter.users)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(
      R.layout.fragment_new_channel, container, false)
  }

  override fun onDestroyView() {
    (activity as DashboardActivity).setupDrawer()
    // The popup is dismissed so it does not outlive its anchor. The cache is cleared after the
    // view is destroyed, because it holds views of the old hierarchy.
    popup?.dismiss()
    super.onDestroyView()
    viewCache?.clear()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    if (channel != null) {
      findCachedView<EditText>(R.id.fragment_new_channel_name)?.setText(
        getString(R.string.duplicate_channel_sample_title, channel?.name))
      // Duplicating copies the source channel's member addresses once; chips are built for them below.
      channel?.members?.forEach { it.email?.let { email -> if (!selectedEmails.contains(email)) selectedEmails.add(email) } }
    }

    findCachedView<EditText>(R.id.fragment_new_channel_emails)?.setOnEditorActionListener(
      NewChannelEmailActionListener(this))
    findCachedView<EditText>(R.id.fragment_new_channel_emails)?.addTextChangedListener(this)
    // Makes chips for entries already in `selectedEmails`, such as copied addresses, so the chips
    // match the list when the view is created.
    selectedEmails.forEach { email ->
      val chip = Chip(context, null)
      chip.setChipDrawable(ChipDrawable.createFromResource(
        context!!, R.xml.chip))
      chip.text = email
      chip.setOnCloseIconClickListener(ChipRemoveListener(chip, this))

      findCachedView<ChipGroup>(
        R.id.fragment_new_channel_chipgroup)?.addView(chip)
    }

    findCachedView<MaterialButton>(
      R.id.fragment_new_channel_create_button)?.setOnClickListener(
      NewChannelCreateListener(0, this))

    // This button is looked up on the activity rather than the fragment's view and does not pass
    // through the cache.
    activity?.findViewById<TextView>(R.id.fragment_new_channel_create_alternate)
      ?.setOnClickListener(
        NewChannelCreateListener(1, this))
  }

  fun addEmailFromInput() {
    var email = Utils.getTextString(
      findCachedView(R.id.fragment_new_channel_emails), "fragment_new_channel_emails").trim()
    // Text already selected is cleared and not added again; this check runs before the blank
    // check.
    if (selectedEmails.contains(email)) {
      findCachedView<EditText>(R.id.fragment_new_channel_emails)?.setText("")
      return
    }
    if (email.isBlank()) return
    selectedEmails.add(email)

    val chip = Chip(context, null)
    chip.setChipDrawable(ChipDrawable.createFromResource(
      context!!, R.xml.chip))
    chip.text = email
    chip.setOnCloseIconClickListener {
      findCachedView<ChipGroup>(
      R.id.fragment_new_channel_chipgroup)?.removeView(chip)
      // Removes by the chip's text, which is the same trimmed address that was added.
      selectedEmails.remove(chip.text.toString())
    }

    findCachedView<ChipGroup>(
      R.id.fragment_new_channel_chipgroup)?.addView(chip)
    findCachedView<EditText>(R.id.fragment_new_channel_emails)?.setText("")
  }
}
