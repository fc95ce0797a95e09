/*
 * Handles attachment clicks for rows held by a MessageViewHolder, with the branch chosen by kind.
 * Kinds 0 and 2 split image files from other files by extension and pass the path to the holder's
 * ChatListener. Kinds 1 and 3 always open the path as an attachment. Kind 4 shows a popup of the
 * attachments after the first. Kinds 0 to 3 need data to be an AttachmentContent, kind 4 needs a
 * List, and any other kind throws NullPointerException.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MessageViewHolder;
import app.chat.ui.DismissClickListener;
import app.callback.ChatListener;
import app.ui.adapter.AttachmentAdapter;

import com.valnenor.android.R;
import com.valnenor.android.network.model.Attachment;
import com.valnenor.android.network.model.AttachmentContent;

import java.util.List;

public final class AttachmentMenuListener
        implements View.OnClickListener {
    /**
     * Values outside 0 to 4 reach the default branch.
     */
    public final int kind;
    /**
     * Cast to MessageViewHolder. Its callback receives each path, and its dpScale sets the popup's
     * x offset.
     */
    public final Object holder;
    /**
     * The cast is only checked when a click arrives, not at construction.
     */
    public final Object data;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            // Kinds 0 and 2 run the same code. Image files go to onImageOpened and every other
            // file goes to onAttachmentOpened, both with the path.
            case 0: {
                String fileName = ((AttachmentContent) this.data).getFileName();
                // The extension is the text after the last dot, lowercased: "scan.JPEG" gives
                // "jpeg". A null name is treated as "" and gives "".
                String fileExtension = kotlin.text.StringsKt.substringAfterLast(fileName == null ? "" : fileName, ".", "").toLowerCase();
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(fileExtension, "(this as java.lang.String).toLowerCase()");
                // Starts false, so the default case needs no assignment.
                boolean isImage = false;
                switch (fileExtension) {
                    case "gif":
                    case "jpg":
                    case "png":
                    case "jpeg":
                        isImage = true;
                        break;
                    default:
                        break;
                }
                // Both outcomes read the path again, and a null path throws before any callback is
                // called.
                if (isImage) {
                    MessageViewHolder messageViewHolder = (MessageViewHolder) this.holder;
                    String path = ((AttachmentContent) this.data).getPath();
                    if (path == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    messageViewHolder.callback.onImageOpened(path);
                } else {
                    MessageViewHolder messageViewHolder = (MessageViewHolder) this.holder;
                    String path = ((AttachmentContent) this.data).getPath();
                    if (path == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    messageViewHolder.callback.onAttachmentOpened(path);
                }
                return;
            }
            // Kinds 1 and 3 always call onAttachmentOpened, with no image check. A null path throws
            // instead.
            case 1: {
                MessageViewHolder messageViewHolder = (MessageViewHolder) this.holder;
                String path = ((AttachmentContent) this.data).getPath();
                if (path != null) {
                    messageViewHolder.callback.onAttachmentOpened(path);
                    return;
                } else {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                    throw null;
                }
            }
            // Mirror of kind 0; keep the two extension lists in step.
            case 2: {
                String fileName = ((AttachmentContent) this.data).getFileName();
                String fileExtension = kotlin.text.StringsKt.substringAfterLast(fileName == null ? "" : fileName, ".", "").toLowerCase();
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(fileExtension, "(this as java.lang.String).toLowerCase()");
                boolean isImage = false;
                switch (fileExtension) {
                    case "gif":
                    case "jpg":
                    case "png":
                    case "jpeg":
                        isImage = true;
                        break;
                    default:
                        break;
                }
                if (isImage) {
                    MessageViewHolder messageViewHolder = (MessageViewHolder) this.holder;
                    String path = ((AttachmentContent) this.data).getPath();
                    if (path == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    messageViewHolder.callback.onImageOpened(path);
                } else {
                    MessageViewHolder messageViewHolder = (MessageViewHolder) this.holder;
                    String path = ((AttachmentContent) this.data).getPath();
                    if (path == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                        throw null;
                    }
                    messageViewHolder.callback.onAttachmentOpened(path);
                }
                return;
            }
            // Mirror of kind 1.
            case 3: {
                MessageViewHolder messageViewHolder = (MessageViewHolder) this.holder;
                String path = ((AttachmentContent) this.data).getPath();
                if (path != null) {
                    messageViewHolder.callback.onAttachmentOpened(path);
                    return;
                } else {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                    throw null;
                }
            }
            case 4: {
                MessageViewHolder messageViewHolder = (MessageViewHolder) this.holder;
                // Drops element 0, so of five attachments, indexes 1 to 4 are listed. The result
                // is a view of data's list, and an empty list makes subList throw.
                List<Attachment> files = ((List) this.data).subList(1, ((List) this.data).size());
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(v, "it");
                View rootView = messageViewHolder.itemView;
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(rootView, "itemView");
                Context context = rootView.getContext();
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(context, "itemView.context");
                ChatListener callback = messageViewHolder.callback;
                if (files == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("files");
                    throw null;
                } else if (callback != null) {
                    // Inflated without a parent, since the popup window hosts it. No background is
                    // set on the list here, so it keeps the layout's own.
                    View popupView = LayoutInflater.from(context).inflate(R.layout.files_details, null);
                    // true makes the popup focusable while it is shown.
                    PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    // Wraps the popup window and is passed to the adapter alongside the chat
                    // callback.
                    DismissClickListener dismissClickListener = new DismissClickListener(popupWindow);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(popupView, "popupView");
                    RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.files_extra_recyclerview);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(recyclerView, "popupView.files_extra_recyclerview");
                    // The adapter receives the trimmed list, not the full data list.
                    recyclerView.setAdapter(new AttachmentAdapter(files, dismissClickListener, callback));
                    // With dpScale 2 the popup shifts 32 pixels left of the anchor.
                    popupWindow.showAsDropDown(v, messageViewHolder.dpScale * -16, 0, Gravity.BOTTOM);
                    return;
                } else {
                    // A holder without a callback throws here, before anything is shown.
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("callback");
                    throw null;
                }
            }
            default:
                throw null;
        }
    }

    /**
     * Stores the three objects unchecked; type errors surface on the first click.
     */
    public AttachmentMenuListener(int kind, Object holder, Object data) {
        this.kind = kind;
        this.holder = holder;
        this.data = data;
    }
}
