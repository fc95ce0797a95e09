/*
 * Scrolls the messages list of a MessagesFragment. Kind 0 moves to the message whose id equals the
 * fragment's targetId, found by a linear search of the adapter's items. Kind 1 moves to position
 * 0. Both do nothing if the RecyclerView has no layout manager yet, and any other kind throws
 * NullPointerException.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.valnenor.android.R;
import com.valnenor.android.fragment.MessagesFragment;
import com.valnenor.android.network.model.Message;

import java.util.Iterator;

public final class ScrollRunnable
        implements Runnable {
    public final int kind;
    public final Object fragment;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RecyclerView recyclerView = (RecyclerView) ((MessagesFragment) this.fragment)._$_findCachedViewById(R.id.messages_recyclerview);
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(recyclerView, "messages_recyclerview");
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // Finds the index of the first message whose id equals targetId. With ids 5,
                    // 7, 9 and a targetId of 9, position ends at 2.
                    Iterator<Message> iterator = ((MessagesFragment) this.fragment).adapter.items.iterator();
                    int position = 0;
                    while (true) {
                        if (!iterator.hasNext()) {
                            // No match leaves position at -1, which is still passed to
                            // scrollToPosition.
                            position = -1;
                            break;
                        }
                        Long id = iterator.next().getId();
                        long targetId = ((MessagesFragment) this.fragment).targetId;
                        // Messages with a null id never match.
                        if (id != null && id.longValue() == targetId) {
                            break;
                        }
                        position++;
                    }
                    layoutManager.scrollToPosition(position);
                    return;
                }
                return;
            }
            case 1: {
                RecyclerView recyclerView = (RecyclerView) ((MessagesFragment) this.fragment)._$_findCachedViewById(R.id.messages_recyclerview);
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(recyclerView, "messages_recyclerview");
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // Position 0 is the first item of the adapter's list.
                    layoutManager.scrollToPosition(0);
                    return;
                }
                return;
            }
            default:
                throw null;
        }
    }

    public ScrollRunnable(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
