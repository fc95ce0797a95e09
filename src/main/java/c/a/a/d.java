package c.a.a;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.CheckResult;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.InputUtilExtKt;
import com.afollestad.materialdialogs.utils.MDUtil;
import com.afollestad.materialdialogs.internal.button.DialogActionButton;
import com.afollestad.materialdialogs.internal.button.DialogActionButtonLayout;
import com.valnenor.android.R;
import com.google.android.material.textfield.TextInputLayout;

import c.c.a.a.Utils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class d {
    /**
     * which.f() indexes the action button array. A missing layout, array or slot all end in the
     * same IllegalStateException.
     */
    public static final DialogActionButton getActionButton(MaterialDialog dialog, WhichButton which) {
        DialogActionButton[] actionButtons;
        DialogActionButton it;
        if (dialog == null) {
            Intrinsics.checkNotNullParameter(dialog, "$this$getActionButton");
            throw null;
        }
        DialogActionButtonLayout buttonsLayout = dialog.getView().getButtonsLayout();
        if (!(buttonsLayout == null || (actionButtons = buttonsLayout.getActionButtons()) == null || (it = actionButtons[which.getIndex()]) == null)) {
            return it;
        }
        throw new IllegalStateException("The dialog does not have an attached buttons layout.");
    }

    /**
     * Returns true when the theme's primary text color is dark.
     */
    @CheckResult
    public static final boolean d(Context context) {
        Integer textColorPrimaryRes = android.R.attr.textColorPrimary;
        int textColorPrimary;
        if (textColorPrimaryRes == null) {
            textColorPrimary = ContextCompat.getColor(context, 0);
        } else {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[]{textColorPrimaryRes.intValue()});
            try {
                textColorPrimary = attributes.getColor(0, 0);
            } finally {
                // Recycled in finally so the TypedArray is released even if getColor throws.
                attributes.recycle();
            }
        }
        boolean darkText = false;
        // A color of 0, which is the fallback when the attribute does not resolve and also
        // transparent black, is reported as not dark.
        if (textColorPrimary != 0) {
            if ((1 - ((((((double) Color.red(textColorPrimary)) * 0.299d) + (((double) Color.green(textColorPrimary)) * 0.587d)) + (((double) Color.blue(textColorPrimary)) * 0.114d)) / ((double) 255))) >= 0.5d) {
                darkText = true;
            }
        }
        return darkText;
    }

    @CheckResult
    public static final EditText getInputField(MaterialDialog dialog) {
        if (dialog == null) {
            Intrinsics.checkNotNullParameter(dialog, "$this$getInputField");
            throw null;
        }
        EditText editText = c(dialog).getEditText();
        if (editText != null) {
            return editText;
        }
        throw new IllegalStateException("You have not setup this dialog as an input dialog.");
    }

    @CheckResult
    public static final TextInputLayout c(MaterialDialog dialog) {
        // The layout found on the first lookup is cached in d_4 under this key, so later calls
        // skip findViewById. A cached entry that is not a TextInputLayout counts as absent.
        Object tag = dialog.getConfig().get("[custom_view_input_layout]");
        if (!(tag instanceof TextInputLayout)) {
            tag = null;
        }
        TextInputLayout inputLayout = (TextInputLayout) tag;
        if (inputLayout == null) {
            View customView = dialog.getView().getContentLayout().getCustomView();
            if (customView != null) {
                View findViewById = customView.findViewById(R.id.md_input_layout);
                if (!(findViewById instanceof TextInputLayout)) {
                    findViewById = null;
                }
                inputLayout = (TextInputLayout) findViewById;
                if (inputLayout != null) {
                    dialog.getConfig().put("[custom_view_input_layout]", inputLayout);
                } else {
                    throw new IllegalStateException("You have not setup this dialog as an input dialog.");
                }
            } else {
                // A dialog with no custom view and one whose custom view lacks md_input_layout
                // fail with different messages.
                throw new IllegalStateException("You have not setup this dialog as a customView dialog.");
            }
        }
        return inputLayout;
    }

    /**
     * Turns the dialog into an input dialog and returns the same dialog. Bits 4 and 8 of defaults
     * are never read, so prefill and prefillRes have no effect.
     */
    public static MaterialDialog e(MaterialDialog dialog, String hint, Integer hintRes, CharSequence prefill, Integer prefillRes, int inputType,
            Integer maxLengthArg, boolean waitForPositiveButton, boolean allowEmpty, Function2 callbackArg, int defaults) {
        // Bits of "defaults" mark the arguments that take their default value
        String hintValue = (defaults & 1) != 0 ? null : hint;
        Integer hintResValue = (defaults & 2) != 0 ? null : hintRes;
        // Example: defaults 1 | 16 | 64 = 81 drops the hint, sets input type 1
        // (InputType.TYPE_CLASS_TEXT) and forces waitForPositiveButton to true.
        int type = (defaults & 16) != 0 ? 1 : inputType;
        Integer maxLength = (defaults & 32) != 0 ? null : maxLengthArg;
        if ((defaults & 64) != 0) {
            waitForPositiveButton = true;
        }
        if ((defaults & 128) != 0) {
            allowEmpty = false;
        }
        Function2 callback = (defaults & 256) != 0 ? null : callbackArg;
        Integer layoutRes = R.layout.md_dialog_stub_input;
        if (layoutRes == null) {
            throw new IllegalArgumentException(Utils.concat2("customView",
                    ": You must specify a resource ID or literal value"));
        }
        dialog.getConfig().put("md.custom_view_no_vertical_padding", Boolean.FALSE);
        dialog.getView().getContentLayout().addCustomView(layoutRes, null, false, false, false);
        Function1<MaterialDialog, Unit> onPreShow = it -> { InputUtilExtKt.showKeyboardIfApplicable(dialog); return Unit.INSTANCE; };
        dialog.getPreShowListeners$core().add(onPreShow);
        DialogActionButtonLayout buttonsLayout = dialog.getView().getButtonsLayout();
        DialogActionButton[] visibleButtons;
        boolean hasButtons = buttonsLayout != null && (visibleButtons = buttonsLayout.getVisibleButtons()) != null
                && visibleButtons.length != 0;
        // Adds an OK button only when no button is visible, so a dialog that already has buttons
        // keeps them.
        if (!hasButtons) {
            dialog.positiveButton(android.R.string.ok, null, null);
        }
        // Without waitForPositiveButton, the callback is not tied to the button and is given only
        // to the text listener below.
        if (callback != null && waitForPositiveButton) {
            dialog.positiveButton(null, null, it -> { callback.invoke(dialog, getInputField(dialog).getText()); return Unit.INSTANCE; });
        }
        dialog.getWindowContext().getResources();
        EditText inputField = getInputField(dialog);
        // The prefill text is always empty here
        String prefillText = "";
        if (prefillText.length() > 0) {
            inputField.setText(prefillText);
            Function1<MaterialDialog, Unit> onShow = it -> { inputField.setSelection(prefillText.length()); return Unit.INSTANCE; };
            dialog.getShowListeners$core().add(onShow);
            if (dialog.isShowing()) {
                invokeAll(dialog.getShowListeners$core(), dialog);
            }
            dialog.setOnShowListener(it -> invokeAll(dialog.getShowListeners$core(), dialog));
        }
        // The prefill is empty, so the positive button starts enabled exactly when allowEmpty is
        // true.
        setActionButtonEnabled(dialog, WhichButton.POSITIVE, allowEmpty || prefillText.length() > 0);
        Resources res = dialog.getWindowContext().getResources();
        EditText editText = getInputField(dialog);
        String hintText;
        // A literal hint wins over a resource hint; when both are null, the hint is cleared.
        if (hintValue != null) {
            hintText = hintValue;
        } else if (hintResValue != null) {
            hintText = res.getString(hintResValue.intValue());
        } else {
            hintText = null;
        }
        editText.setHint(hintText);
        editText.setInputType(type);
        MDUtil.INSTANCE.maybeSetTextColor(editText, dialog.getWindowContext(), R.attr.md_color_content, R.attr.md_color_hint);
        Typeface typeface = dialog.getBodyFont();
        if (typeface != null) {
            editText.setTypeface(typeface);
        }
        // The character counter is turned on only when a max length is given.
        if (maxLength != null) {
            TextInputLayout inputLayout = c(dialog);
            inputLayout.setCounterEnabled(true);
            inputLayout.setCounterMaxLength(maxLength);
            InputUtilExtKt.invalidateInputMaxLength(dialog, allowEmpty);
        }
        EditText inputField2 = getInputField(dialog);
        final boolean allowEmptyValue = allowEmpty, waitValue = waitForPositiveButton;
        Function1<CharSequence, Unit> onTextChanged = it -> {
            if (!allowEmptyValue) setActionButtonEnabled(dialog, WhichButton.POSITIVE, it.length() > 0);
            if (maxLength != null) InputUtilExtKt.invalidateInputMaxLength(dialog, allowEmptyValue);
            if (!waitValue && callback != null) callback.invoke(dialog, it);
            return Unit.INSTANCE;
        };
        // Each call to e adds another listener to the same field, so calling it twice on one
        // dialog runs both.
        MDUtil.INSTANCE.textChanged(inputField2, onTextChanged);
        return dialog;
    }

    /**
     * Runs the callbacks in list order. A null list or dialog throws before any callback runs.
     */
    public static final void invokeAll(List<Function1<MaterialDialog, Unit>> list, MaterialDialog dialog) {
        if (list == null) {
            Intrinsics.checkNotNullParameter(list, "$this$invokeAll");
            throw null;
        } else if (dialog != null) {
            for (Function1<MaterialDialog, Unit> callback : list) {
                callback.invoke(dialog);
            }
        } else {
            Intrinsics.checkNotNullParameter(dialog, "dialog");
            throw null;
        }
    }

    /**
     * Throws IllegalStateException through getActionButton when the dialog has no buttons layout.
     */
    public static final void setActionButtonEnabled(MaterialDialog dialog, WhichButton which, boolean enabled) {
        if (dialog != null) {
            getActionButton(dialog, which).setEnabled(enabled);
        } else {
            Intrinsics.checkNotNullParameter(dialog, "$this$setActionButtonEnabled");
            throw null;
        }
    }
}
