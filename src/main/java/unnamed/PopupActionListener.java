/*
 * Handles taps on reaction choices in a popup. All eight kinds, 0 to 7, do the same thing: pass
 * the message and the chosen text to ChatListener.onReactionPicked, then dismiss the popup.
 * Instances differ only by the objects they hold, and any other kind throws NullPointerException.
 */
package unnamed;

import android.view.View;
import android.widget.PopupWindow;

import app.callback.ChatListener;

import com.valnenor.android.network.model.Message;

public final class PopupActionListener
        implements View.OnClickListener {
    public final int kind;
    /**
     * Cast to ChatListener; it receives the pick before the popup closes.
     */
    public final Object listener;
    public final Object message;
    /**
     * Cast to String and passed as the reaction.
     */
    public final Object text;
    /**
     * Cast to PopupWindow and dismissed after the callback returns. If the callback throws, the
     * popup stays open.
     */
    public final Object popupWindow;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ((ChatListener) this.listener).onReactionPicked((Message) this.message, (String) this.text);
                ((PopupWindow) this.popupWindow).dismiss();
                return;
            case 1:
                ((ChatListener) this.listener).onReactionPicked((Message) this.message, (String) this.text);
                ((PopupWindow) this.popupWindow).dismiss();
                return;
            case 2:
                ((ChatListener) this.listener).onReactionPicked((Message) this.message, (String) this.text);
                ((PopupWindow) this.popupWindow).dismiss();
                return;
            case 3:
                ((ChatListener) this.listener).onReactionPicked((Message) this.message, (String) this.text);
                ((PopupWindow) this.popupWindow).dismiss();
                return;
            case 4:
                ((ChatListener) this.listener).onReactionPicked((Message) this.message, (String) this.text);
                ((PopupWindow) this.popupWindow).dismiss();
                return;
            case 5:
                ((ChatListener) this.listener).onReactionPicked((Message) this.message, (String) this.text);
                ((PopupWindow) this.popupWindow).dismiss();
                return;
            case 6:
                ((ChatListener) this.listener).onReactionPicked((Message) this.message, (String) this.text);
                ((PopupWindow) this.popupWindow).dismiss();
                return;
            case 7:
                ((ChatListener) this.listener).onReactionPicked((Message) this.message, (String) this.text);
                ((PopupWindow) this.popupWindow).dismiss();
                return;
            default:
                throw null;
        }
    }

    /**
     * Stores all four objects unchecked, so a wrong type fails with ClassCastException on the
     * first click.
     */
    public PopupActionListener(int kind, Object listener, Object message, Object text, Object popupWindow) {
        this.kind = kind;
        this.listener = listener;
        this.message = message;
        this.text = text;
        this.popupWindow = popupWindow;
    }
}
