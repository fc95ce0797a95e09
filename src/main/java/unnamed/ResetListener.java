/*
 * Closes a transfer view on an activity. Kind 0 only hides it. Kind 1 first clears the shared
 * pending-file list and upload queue, zeroes pendingCount and sets AppState.syncing to true, then
 * hides it.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import app.chat.ui.MediaUtilsKt;
import app.shared.AppState;

public final class ResetListener
        implements View.OnClickListener {
    public final int kind;
    public final Object activity;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                MediaUtilsKt.hideTransfer((Activity) this.activity);
                return;
            case 1:
                // These are static AppState fields, so the reset applies app-wide.
                AppState.syncing = true;
                AppState.pendingFiles.clear();
                AppState.uploadQueue.clear();
                AppState.pendingCount = 0;
                MediaUtilsKt.hideTransfer((Activity) this.activity);
                return;
            default:
                throw null;
        }
    }

    public ResetListener(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
