/*
 * Handles two buttons of a FilesFragment. Kind 0 pops the activity's fragment back stack. Kind 1
 * opens an AddFilesSheet whose options follow the permissions of the folder taken from the
 * breadcrumbs, passed to the sheet as two booleans in a Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.AddFilesSheet;
import app.ui.FileActionsSheet;

import com.valnenor.android.fragment.FilesFragment;

public final class FilesUploadListener implements View.OnClickListener
{

    public FilesUploadListener(int argKind, Object argFragment)
    {
        kind = argKind;
        fragment = argFragment;
    }

    /**
     * Any value other than 0 or 1 throws a NullPointerException on click.
     */
    final
    public int kind;

    final
    public Object fragment;

    @Override
    public final void onClick(View v)
    {
        switch(kind)
        {
            case 0:
                FragmentActivity activity = ((FilesFragment) fragment).getActivity();
                // When getActivity returns null, the click does nothing.
                if(null != activity)
                {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    if (null != fragmentManager) {
                        fragmentManager.popBackStack();
                    }
                }
                break;
            case 1:
                boolean canUpload = true;
                // Permissions come from getBreadcrumbs().peek(). A null flag counts as allowed, so
                // a folder without the field still offers both upload and folder creation.
                Boolean folderCanUpload = ((FilesFragment) fragment).getFilesAdapter().getBreadcrumbs().peek().getCanUpload();
                if (folderCanUpload != null) {
                    canUpload = folderCanUpload;
                }
                boolean canCreateFolder = true;
                Boolean folderCanCreateFolder = ((FilesFragment) fragment).getFilesAdapter().getBreadcrumbs().peek().getCanCreateFolder();
                if (folderCanCreateFolder != null) {
                    canCreateFolder = folderCanCreateFolder;
                }
                AddFilesSheet addFilesSheet = new AddFilesSheet();
                final Bundle bundle = new Bundle();
                bundle.putBoolean("CAN_CREATE_FOLDER_EXTRA", canCreateFolder);
                bundle.putBoolean("CAN_UPLOAD_EXTRA", canUpload);
                addFilesSheet.setArguments(bundle);
                // Shown through the child fragment manager, so the sheet belongs to this fragment.
                // Its tag is FileActionsSheet's class name.
                addFilesSheet.show(((FilesFragment) fragment).getChildFragmentManager(), FileActionsSheet.class.getName());
                break;
            default:
                throw null;
        }
    }
}
