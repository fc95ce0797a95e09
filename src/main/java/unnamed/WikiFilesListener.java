/*
 * Sends a click on a wiki files screen to WikiFilesFragment, with the action chosen by kind. Any
 * kind outside 0 to 2 throws NullPointerException.
 */
package unnamed;

import android.view.View;

import app.ui.AddWikiFilesBottomSheet;

import com.valnenor.android.fragment.WikiFilesFragment;

/**
 * Kind 0 calls onImageUploadRequested, kind 1 calls onNewPageRequested and kind 2 opens the add-files sheet.
 */
public final class WikiFilesListener
        implements View.OnClickListener {
    public final int kind;
    public final Object fragment;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ((WikiFilesFragment) this.fragment).onImageUploadRequested();
                return;
            case 1:
                ((WikiFilesFragment) this.fragment).onNewPageRequested();
                return;
            case 2:
                // A new sheet is created on each click and shown through the child fragment
                // manager, tagged with its class name.
                new AddWikiFilesBottomSheet().show(((WikiFilesFragment) this.fragment).getChildFragmentManager(), AddWikiFilesBottomSheet.class.getName());
                return;
            default:
                throw null;
        }
    }

    public WikiFilesListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
