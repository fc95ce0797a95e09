/*
 * Handles clicks on attachment views in a user message row, with the branch picked by the kind
 * given at construction. Kinds 0 and 2 sort one attachment by file extension and pass its path to
 * the holder's ChatListener, as an image or as a general attachment. Kinds 1 and 3 pass the path
 * on as an attachment. Kind 4 opens a popup listing the attachments after the first. The holder
 * and data fields are plain Objects cast inside each branch, so a wrong type only fails with
 * ClassCastException when the click arrives.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.UserMessageViewHolder;
import app.callback.ChatListener;
import app.chat.ui.DismissClickListener;
import app.ui.adapter.AttachmentAdapter;

import com.valnenor.android.R;
import com.valnenor.android.network.model.Attachment;
import com.valnenor.android.network.model.AttachmentContent;

import java.util.List;

/**
 * Click handler whose behaviour is picked by kind. Kinds 0 to 3 need data to be an
 * AttachmentContent and kind 4 needs a List of them. Holder must be a UserMessageViewHolder. Any
 * other kind throws NullPointerException.
 */
public final class AttachmentClickListener
        implements View.OnClickListener {
    /**
     * Branch selector, fixed at construction.
     */
    public final int kind;
    /**
     * Every branch casts this to UserMessageViewHolder. Its callback receives the path, and for
     * kind 4 its itemView supplies the Context and its density sets the popup offset.
     */
    public final Object holder;
    /**
     * getFileName and getPath are called on this object at click time, not when the listener is
     * built.
     */
    public final Object data;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            // Kinds 0 and 2 run the same code. Image files go to onImageOpened and every other
            // file goes to onAttachmentOpened, both with the attachment path.
            case 0: {
                String fileName = ((AttachmentContent) data).getFileName();
                // Takes the text after the last dot and lowercases it, with "" when there is no
                // dot. "photo.PNG" gives "png", and a name with no dot or a null name gives "",
                // which falls to the default case.
                String extension = kotlin.text.StringsKt.substringAfterLast(fileName == null ? "" : fileName, ".", "").toLowerCase();
                // String.toLowerCase never returns null, so this check does not fire.
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(extension, "(this as java.lang.String).toLowerCase()");
                boolean isImage;
                // Only these four lowercase extensions count as images; "webp" or "bmp" goes to
                // onAttachmentOpened.
                switch (extension) {
                    case "gif":
                    case "jpg":
                    case "png":
                    case "jpeg":
                        isImage = true;
                        break;
                    default:
                        isImage = false;
                        break;
                }
                if (isImage) {
                    UserMessageViewHolder messageViewHolder = (UserMessageViewHolder) this.holder;
                    String path = ((AttachmentContent) data).getPath();
                    // A null path ends the click with a NullPointerException from throwNpe before
                    // any callback runs. The throw null after it is not reached.
                    if (path == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    messageViewHolder.callback.onImageOpened(path);
                } else {
                    UserMessageViewHolder messageViewHolder = (UserMessageViewHolder) this.holder;
                    String path = ((AttachmentContent) data).getPath();
                    if (path == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    messageViewHolder.callback.onAttachmentOpened(path);
                }
                return;
            }
            // Kinds 1 and 3 skip the image check and always call onAttachmentOpened. A null path
            // throws instead.
            case 1: {
                UserMessageViewHolder messageViewHolder = (UserMessageViewHolder) this.holder;
                String path = ((AttachmentContent) data).getPath();
                if (path != null) {
                    messageViewHolder.callback.onAttachmentOpened(path);
                    return;
                } else {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                    throw null;
                }
            }
            // Same steps as kind 0, so any change to the image extensions must be made in both
            // branches.
            case 2: {
                String fileName = ((AttachmentContent) data).getFileName();
                String extension = kotlin.text.StringsKt.substringAfterLast(fileName == null ? "" : fileName, ".", "").toLowerCase();
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(extension, "(this as java.lang.String).toLowerCase()");
                boolean isImage;
                switch (extension) {
                    case "gif":
                    case "jpg":
                    case "png":
                    case "jpeg":
                        isImage = true;
                        break;
                    default:
                        isImage = false;
                        break;
                }
                if (isImage) {
                    UserMessageViewHolder messageViewHolder = (UserMessageViewHolder) this.holder;
                    String path = ((AttachmentContent) data).getPath();
                    if (path == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    messageViewHolder.callback.onImageOpened(path);
                } else {
                    UserMessageViewHolder messageViewHolder = (UserMessageViewHolder) this.holder;
                    String path = ((AttachmentContent) data).getPath();
                    if (path == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    messageViewHolder.callback.onAttachmentOpened(path);
                }
                return;
            }
            // Same steps as kind 1.
            case 3: {
                UserMessageViewHolder messageViewHolder = (UserMessageViewHolder) this.holder;
                String path = ((AttachmentContent) data).getPath();
                if (path != null) {
                    messageViewHolder.callback.onAttachmentOpened(path);
                    return;
                } else {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                    throw null;
                }
            }
            case 4: {
                UserMessageViewHolder messageViewHolder = (UserMessageViewHolder) this.holder;
                // Drops element 0, so a list of four yields the three at indexes 1 to 3, and a
                // one-item list yields an empty popup list. An empty list makes subList throw. The
                // result is a view of data's list.
                List<Attachment> files = ((List) data).subList(1, ((List) data).size());
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(v, "it");
                // The Context for inflating the popup comes from the row's own view.
                View rootView = messageViewHolder.itemView;
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
                Context context = rootView.getContext();
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(context, "itemView.context");
                ChatListener callback = messageViewHolder.callback;
                if (files == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("files");
                    throw null;
                } else if (callback != null) {
                    // Inflated with a null parent, so the layout stays detached until the
                    // PopupWindow shows it.
                    View popupView = LayoutInflater.from(context).inflate(R.layout.files_details, null);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(popupView, "popupView");
                    // Both this lookup and the later one use the same id in the same view, so the
                    // background and the adapter land on one RecyclerView.
                    RecyclerView extraList = (RecyclerView) popupView.findViewById(R.id.files_extra_recyclerview);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(extraList, "popupView.files_extra_recyclerview");
                    extraList.setBackground(context.getDrawable(R.drawable.own_files_extra_background));
                    // true makes the popup focusable, so it takes input while open.
                    PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    // Built around the popup window just created and handed to the adapter
                    // together with the chat callback.
                    DismissClickListener dismissClickListener = new DismissClickListener(popupWindow);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(popupView, "popupView");
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.files_extra_recyclerview);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(recyclerView, "popupView.files_extra_recyclerview");
                    // The adapter gets the trimmed list, not the full data list.
                    recyclerView.setAdapter(new AttachmentAdapter(files, dismissClickListener, callback));
                    // The x offset is density times -16, so a density of 3
                    // moves the popup 48 pixels left of the anchor.
                    popupWindow.showAsDropDown(v, messageViewHolder.density * -16, 0, Gravity.BOTTOM);
                    return;
                } else {
                    // A holder with a null callback throws here, before any popup is inflated or
                    // shown.
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("callback");
                    throw null;
                }
            }
            default:
                throw null;
        }
    }

    /**
     * Stores the arguments without checks. A wrong kind or object type only fails when onClick
     * runs.
     */
    public AttachmentClickListener(int kind, Object holder, Object data) {
        this.kind = kind;
        this.holder = holder;
        this.data = data;
    }
}
