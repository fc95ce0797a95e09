/*
 * Opens an attachment when its row is tapped. It first fires the AttachmentViewHolder's
 * popupListener with the holder's itemView, then hands the attachment's content path to the
 * holder's callback. Kind 0 chooses between onImageOpened and onAttachmentOpened from the file
 * name's extension; kind 1 skips that check. The holder and attachment are kept as Object and cast
 * on each click.
 */
package unnamed;

import android.view.View;

import app.adapter.AttachmentViewHolder;

import com.valnenor.android.network.model.Attachment;

/**
 * Click listener to open attachments
 */
public final
class AttachmentOpenListener implements View.OnClickListener
{
    final
    public Object holder;

    /**
     * Nothing is validated here. A kind other than 0 or 1 throws a NullPointerException on click.
     */
    public AttachmentOpenListener(int argKind, Object argHolder, Object argAttachment)
    {
        kind = argKind;
        this.holder = argHolder;
        this.attachment = argAttachment;
    }

    final
    public int kind;

    final
    public Object attachment;

    @Override
    public final void onClick(View v)
    {
        switch(kind)
        {
            // Kind 0 picks the callback by file type, and kind 1 always passes the path to
            // onAttachmentOpened. Both first fire the holder's popup listener with the item view.
            case 0:
            {
                 ((AttachmentViewHolder) this.holder).popupListener.onClick(((AttachmentViewHolder) this.holder).itemView);
                 String fileName = ((Attachment) this.attachment).getContent().getFileName();
                 // A null file name becomes "Unknown". It has no dot, so it yields an empty
                 // extension and takes the non-image route.
                 if(null == fileName)
                 {
                     fileName = "Unknown";
                 }
                 // substringAfterLast returns "" when there is no dot. Lowercasing makes the check
                 // case-blind: "Photo.JPG" gives "jpg", and "a.tar.gz" gives "gz".
                 String ext = kotlin.text.StringsKt.substringAfterLast(fileName, ".", "").toLowerCase();
                 boolean isImage = false;
                         // Only gif, jpg, png and jpeg go to onImageOpened. Every other extension
                         // goes to onAttachmentOpened.
                         switch(ext) {
                             case "gif":
                             case "jpg":
                             case "png":
                             case "jpeg":
                                 isImage = true;
                                 break;
                             default:
                                 break;
                         }
                 // A path is required in both branches. A null path throws before any callback
                 // runs, though the popup listener has already fired.
                 String path = ((Attachment) this.attachment).getContent().getPath();
                 if(null == path)
                 {
                     throw null;
                 }
                 if(isImage)
                 {
                     ((AttachmentViewHolder) this.holder).callback.onImageOpened(path);
                 }
                 else
                 {
                     ((AttachmentViewHolder) this.holder).callback.onAttachmentOpened(path);
                 }
                 break;
            }
            case 1:
            {
                ((AttachmentViewHolder) this.holder).popupListener.onClick(((AttachmentViewHolder) this.holder).itemView);
                 String path = ((Attachment) this.attachment).getContent().getPath();
                 if(null == path)
                 {
                     throw null;
                 }
                 ((AttachmentViewHolder) this.holder).callback.onAttachmentOpened(path);
                 break;
            }
            default:
                throw null;
        }
    }
}
