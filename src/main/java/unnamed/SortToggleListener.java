/*
 * Toggles a sort setting of an ActionsFragment and reloads its list. Each click flips one field
 * and updates the matching control in the fragment's view. It then reads whether the completed
 * filter is selected and calls loadActions with channelId, that completed flag, sortDesc and
 * sortType. Because requireView is used, the fragment must have a view when the click arrives.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnenor.android.R;
import com.valnenor.android.fragment.ActionsFragment;

/**
 * Kind 0 flips sortType and kind 1 flips sortDesc. Each then reloads actions with the new value,
 * so the state must change before loadActions.
 */
public final class SortToggleListener
        implements View.OnClickListener {
    /**
     * Values other than 0 and 1 throw NullPointerException.
     */
    public final int kind;
    public final Object fragment;

    @Override
    public final void onClick(View v) {
        // A 0 or 1 flag for loadActions; it becomes 1 only when the completed control is selected.
        int completed = 0;
        switch (kind) {
            case 0: {
                // Only "channel" switches to "due_date". Any other value, null included, becomes
                // "channel", so the sequence runs channel, due_date, channel.
                if (kotlin.jvm.internal.Intrinsics.areEqual(((ActionsFragment) this.fragment).sortType, "channel")) {
                    ((ActionsFragment) this.fragment).sortType = "due_date";
                    TextView sortTypeView = (TextView) ((ActionsFragment) this.fragment).requireView().findViewById(R.id.actions_utility_sort_type);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(sortTypeView, "actions_utility_sort_type");
                    // The label shows the type just chosen: due_date_label for "due_date" and
                    // sort_date_added for "channel".
                    sortTypeView.setText(((ActionsFragment) this.fragment).getString(R.string.due_date_label));
                } else {
                    ((ActionsFragment) this.fragment).sortType = "channel";
                    TextView sortTypeView = (TextView) ((ActionsFragment) this.fragment).requireView().findViewById(R.id.actions_utility_sort_type);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(sortTypeView, "actions_utility_sort_type");
                    sortTypeView.setText(((ActionsFragment) this.fragment).getString(R.string.sort_date_added));
                }
                TextView completedView = (TextView) ((ActionsFragment) this.fragment).requireView().findViewById(R.id.actions_utility_completed);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(completedView, "actions_utility_completed");
                // The completed control's selected state is read fresh on each click, not stored.
                if (completedView.isSelected()) {
                    completed = 1;
                }
                ActionsFragment actionsFragment = (ActionsFragment) this.fragment;
                ActionsFragment.loadActions(actionsFragment, actionsFragment.channelId, completed, actionsFragment.sortDesc, actionsFragment.sortType);
                return;
            }
            case 1: {
                // Only 1 goes to 0; 0 or any other value becomes 1.
                if (((ActionsFragment) this.fragment).sortDesc == 1) {
                    ((ActionsFragment) this.fragment).sortDesc = 0;
                    ImageView sortOrderView = (ImageView) ((ActionsFragment) this.fragment).requireView().findViewById(R.id.actions_utility_sort_order);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(sortOrderView, "actions_utility_sort_order");
                    // The arrow's rotation marks the order: 0 degrees for sortDesc 0 and 180 for
                    // 1.
                    sortOrderView.setRotation(0.0f);
                } else {
                    ((ActionsFragment) this.fragment).sortDesc = 1;
                    ImageView sortOrderView = (ImageView) ((ActionsFragment) this.fragment).requireView().findViewById(R.id.actions_utility_sort_order);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(sortOrderView, "actions_utility_sort_order");
                    sortOrderView.setRotation(180.0f);
                }
                TextView completedView = (TextView) ((ActionsFragment) this.fragment).requireView().findViewById(R.id.actions_utility_completed);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(completedView, "actions_utility_completed");
                if (completedView.isSelected()) {
                    completed = 1;
                }
                ActionsFragment actionsFragment = (ActionsFragment) this.fragment;
                ActionsFragment.loadActions(actionsFragment, actionsFragment.channelId, completed, actionsFragment.sortDesc, actionsFragment.sortType);
                return;
            }
            default:
                throw null;
        }
    }

    public SortToggleListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
