/*
 * Handles taps on the two filter chips of an ActionsFragment. Kind 0 toggles the my-actions chip
 * and kind 1 toggles the completed chip. Each click flips the chip's selected state and restyles
 * its left icon, text color and background to match. It then asks the fragment to refresh, filter
 * or reload its list. All view and data access goes through the stored fragment, cast to
 * ActionsFragment at every use, so that fragment must have a view and a context when the click
 * arrives.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.valnenor.android.R;
import com.valnenor.android.fragment.ActionsFragment;

/**
 * Setup listeners for action sub type filter
 */
public final
class ActionsFilterListener implements View.OnClickListener
{
    /**
     * Chooses the branch in onClick: 0 for the my-actions chip, 1 for the completed chip. Any
     * other value makes the click throw a NullPointerException.
     */
    final
    public int kind;

    /**
     * Pairs a kind with the fragment it acts on. Neither is checked here, so a wrong kind or a
     * wrong object type shows up only when the view is clicked.
     */
    public ActionsFilterListener(int argKind, Object argFragment)
    {
        this.kind = argKind;
        this.fragment = argFragment;
    }

    /**
     * Stored as Object and cast to ActionsFragment at each use, so any other type fails with a
     * ClassCastException on click.
     */
    final
    public Object fragment;

    @Override
    public final void onClick(View v)
    {
        // Both cases follow one pattern: read isSelected, invert it, restyle the chip, then update
        // the list. The chip's current selected state decides which branch runs; there is no
        // separate flag.
        switch (kind) {
            case 0:
                // Deselect path: the chip goes back to default_icon_color and
                // action_utility_background.
                if (((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_my_actions)).isSelected()) {
                    ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_my_actions)).setSelected(false);
                    // Index 0 of getCompoundDrawables is the left drawable. A chip without one
                    // skips the tint but still gets its new text color and background.
                    Drawable icon0 = ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_my_actions)).getCompoundDrawables()[0];
                    if (icon0 != null) {
                        // throw null raises a NullPointerException, so a fragment with no context
                        // stops the restyle here, before the list is touched.
                        if (null == ((ActionsFragment) fragment).getContext()) {
                            throw null;
                        }
                        icon0.setTint(((ActionsFragment) fragment).getContext().getColor(R.color.default_icon_color));
                    }
                    ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_my_actions)).setTextColor(((ActionsFragment) fragment).getContext().getColor(R.color.default_icon_color));
                    TextView view = (TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_my_actions);
                    if (null == ((ActionsFragment) fragment).getContext()) {
                        throw null;
                    }
                    view.setBackground(((ActionsFragment) fragment).getContext().getDrawable(R.drawable.action_utility_background));
                    // Clearing the filter shows the fragment's full actions list again. With zero
                    // actions, the empty state is shown instead.
                    if (((ActionsFragment) fragment).actions.size() > 0) {
                        ((ActionsFragment) fragment).refreshList(((ActionsFragment) fragment).actions);
                    } else {
                        ((ActionsFragment) fragment).showEmpty();
                    }
                } else {
                    ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_my_actions)).setSelected(true);
                    // The select path mirrors the one above, using colorPrimary and
                    // action_utility_selected_background.
                    Drawable icon1 = ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_my_actions)).getCompoundDrawables()[0];
                    if (icon1 != null) {
                        if (null == ((ActionsFragment) fragment).getContext()) {
                            throw null;
                        }
                        icon1.setTint(((ActionsFragment) fragment).getContext().getColor(R.color.colorPrimary));
                    }
                    ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_my_actions)).setTextColor(((ActionsFragment) fragment).getContext().getColor(R.color.colorPrimary));
                    final TextView view = (TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_my_actions);
                    if (null == ((ActionsFragment) fragment).getContext()) {
                        throw null;
                    }
                    view.setBackground(((ActionsFragment) fragment).getContext().getDrawable(R.drawable.action_utility_selected_background));
                    // Filtering is handed to the fragment's static filterMyActions; this listener
                    // keeps no list state of its own.
                    ActionsFragment.filterMyActions(((ActionsFragment) fragment));
                }
                break;
            case 1:
                // The completed chip restyles the same way, but it reloads through loadActions
                // instead of filtering in memory.
                if (((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_completed)).isSelected()) {
                    ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_completed)).setSelected(false);
                    Drawable icon2 = ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_completed)).getCompoundDrawables()[0];
                    if (icon2 != null) {
                        if (null == ((ActionsFragment) fragment).getContext()) {
                            throw null;
                        }
                        icon2.setTint(((ActionsFragment) fragment).getContext().getColor(R.color.default_icon_color));
                    }
                    ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_completed)).setTextColor(((ActionsFragment) fragment).getContext().getColor(R.color.default_icon_color));
                    TextView view = (TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_completed);
                    if (null == ((ActionsFragment) fragment).getContext()) {
                        throw null;
                    }
                    view.setBackground(((ActionsFragment) fragment).getContext().getDrawable(R.drawable.action_utility_background));
                    // Reloads with 0 as the third argument after deselecting. channelId, sortDesc
                    // and sortType are passed from the fragment unchanged, so the current sort
                    // survives the toggle.
                    ActionsFragment.loadActions(((ActionsFragment) fragment), ((ActionsFragment) fragment).channelId, 0, ((ActionsFragment) fragment).sortDesc, ((ActionsFragment) fragment).sortType);
                } else {
                    ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_completed)).setSelected(true);
                    Drawable icon4 = ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_completed)).getCompoundDrawables()[0];
                    if (icon4 != null) {
                        if (null == ((ActionsFragment) fragment).getContext()) {
                            throw null;
                        }
                        icon4.setTint(((ActionsFragment) fragment).getContext().getColor(R.color.colorPrimary));
                    }
                    ((TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_completed)).setTextColor(((ActionsFragment) fragment).getContext().getColor(R.color.colorPrimary));
                    TextView view = (TextView) ((ActionsFragment) fragment).requireView().findViewById(R.id.actions_utility_completed);
                    if (null == ((ActionsFragment) fragment).getContext()) {
                        throw null;
                    }
                    view.setBackground(((ActionsFragment) fragment).getContext().getDrawable(R.drawable.action_utility_selected_background));
                    // Makes the same call with 1 after selecting, so that argument always matches
                    // the chip's new selected state.
                    ActionsFragment.loadActions(((ActionsFragment) fragment), ((ActionsFragment) fragment).channelId, 1, ((ActionsFragment) fragment).sortDesc, ((ActionsFragment) fragment).sortType);
                }
                break;
            default:
                throw null;
        }
    }
}
