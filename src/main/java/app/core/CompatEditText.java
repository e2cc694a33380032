/*
 * Wraps the platform EditText with three helpers: a background tint helper, a text helper that
 * tints compound drawables and follows text appearance changes, and a DownloadWorker that holds a
 * text classifier below API 28. The constructor creates these helpers only after the superclass
 * constructor returns. Any override the superclass calls while it is still constructing therefore
 * finds them null, which is why every override checks for null before delegating. An optional
 * RichContentReceiverCompat, once set, takes over two context menu actions and wraps the input
 * connection so committed content reaches it.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.textclassifier.TextClassifier;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.widget.RichContentReceiverCompat;

import com.samsung.android.knox.kpu.R;

import util.ReflectionUtils;

public final class CompatEditText extends EditText {

    /**
     * Stores the background tint list and mode; it is null only while the superclass constructor
     * runs, since it is assigned right after.
     */
    public final BackgroundTintHelper backgroundTintHelper;

    public final TextHelper textHelper;

    /**
     * Holds the text classifier only below API 28; on 28 and later the getter and setter bypass
     * it.
     */
    public final DownloadWorker textClassifierHelper;

    /**
     * Null by default, and while null the menu and input connection paths behave like a plain
     * EditText.
     */
    public RichContentReceiverCompat richContentReceiver;

    public CompatEditText(Context context, AttributeSet attributeSet) {
        super(checkContext(context), attributeSet, R.attr.editTextStyle);
        ThemeCheck.verify(this, getContext());
        BackgroundTintHelper tintHelper = new BackgroundTintHelper(this);
        this.backgroundTintHelper = tintHelper;
        // Uses the same default style attribute as the superclass, so the helper's tint matches
        // the styled widget.
        tintHelper.loadFromAttributes(attributeSet, R.attr.editTextStyle);
        TextHelper helper = new TextHelper(this);
        this.textHelper = helper;
        helper.loadFromAttributes(attributeSet, R.attr.editTextStyle);
        // Applied here because any drawableStateChanged call made during the superclass
        // constructor skipped the helper while it was still null.
        helper.applyCompoundDrawableTints();
        this.textClassifierHelper = new DownloadWorker(this);
    }

    // Runs the context check before the superclass constructor receives the context.
    private static Context checkContext(Context context) {
        TintContextCheck.verify(context);
        return context;
    }

    @Override
    public final void drawableStateChanged() {
        // Super runs first so the drawable state is current before tints are applied for it.
        super.drawableStateChanged();
        BackgroundTintHelper tintHelper = this.backgroundTintHelper;
        if (tintHelper != null) {
            tintHelper.applyTint();
        }
        TextHelper helper = this.textHelper;
        if (helper != null) {
            helper.applyCompoundDrawableTints();
        }
    }

    public RichContentReceiverCompat<TextView> getRichContentReceiverCompat() {
        return this.richContentReceiver;
    }

    /**
     * Returns null when the helper is absent, just as when no tint was set.
     */
    public ColorStateList getSupportBackgroundTintList() {
        ColorStateList colorStateList;
        BackgroundTintHelper tintHelper = this.backgroundTintHelper;
        if (tintHelper != null) {
            colorStateList = tintHelper.getTintList();
        } else {
            colorStateList = null;
        }
        return colorStateList;
    }

    public PorterDuff.Mode getSupportBackgroundTintMode() {
        PorterDuff.Mode mode;
        BackgroundTintHelper tintHelper = this.backgroundTintHelper;
        if (tintHelper != null) {
            mode = tintHelper.getTintMode();
        } else {
            mode = null;
        }
        return mode;
    }

    @Override
    public TextClassifier getTextClassifier() {
        DownloadWorker classifierHelper;
        // On API 28 and later, or when the helper has not been built yet, the platform classifier
        // is used; below 28 the helper's is returned.
        if (Build.VERSION.SDK_INT >= 28 || (classifierHelper = this.textClassifierHelper) == null) {
            return super.getTextClassifier();
        }
        return classifierHelper.getTextClassifier();
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        // Runs before the null check, so the hint step happens even when super created no
        // connection.
        ReflectionUtils.fillEditorInfoHint(inputConnection, editorInfo, this);
        if (!(inputConnection == null || this.richContentReceiver == null)) {
            this.richContentReceiver.populateEditorInfoContentMimeTypes(inputConnection, editorInfo);
            // The commit listener is built from the receiver before wrapping, so committed content
            // is routed back to this view.
            InputConnectionCompat.OnCommitContentListener commitListener = this.richContentReceiver.buildOnCommitContentListener(this);
            ReflectionUtils.wrapCommitContent(inputConnection, editorInfo);
            // Returns the connection wrapped with the commit-content listener.
            return InputConnectionCompat.createWrapper(inputConnection, editorInfo, commitListener);
        }
        return inputConnection;
    }

    @Override
    public final boolean onTextContextMenuItem(int i) {
        ClipData primaryClip;
        // Only the two menu ids tested are intercepted, and only when a receiver is set; every
        // other id gets the default handling.
        if (this.richContentReceiver == null || (i != 16908322 && i != 16908337)) {
            return super.onTextContextMenuItem(i);
        }
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService("clipboard");
        if (clipboardManager == null) {
            primaryClip = null;
        } else {
            primaryClip = clipboardManager.getPrimaryClip();
        }
        if (primaryClip != null) {
            // The last argument is 0 for 16908322 and 1 for 16908337, so 16908337 passes 1. True
            // is returned even with an empty clipboard, so the action counts as handled.
            this.richContentReceiver.onReceive(this, primaryClip, 0, i == 16908322 ? 0 : 1);
        }
        return true;
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        super.setBackgroundDrawable(drawable);
        BackgroundTintHelper tintHelper = this.backgroundTintHelper;
        if (tintHelper != null) {
            // Tells the helper that the background was set as a drawable rather than from a
            // resource id.
            tintHelper.onBackgroundDrawableSet();
        }
    }

    @Override
    public void setBackgroundResource(int i) {
        super.setBackgroundResource(i);
        BackgroundTintHelper tintHelper = this.backgroundTintHelper;
        if (tintHelper != null) {
            tintHelper.onBackgroundResourceSet(i);
        }
    }

    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback callback) {
        // The caller's callback is wrapped before the platform stores it, so the platform only
        // ever sees the wrapper.
        super.setCustomSelectionActionModeCallback(ReflectionUtils.wrapSelectionActionModeCallback(callback, this));
    }

    public void setRichContentReceiverCompat(RichContentReceiverCompat<TextView> richContentReceiverCompat) {
        this.richContentReceiver = richContentReceiverCompat;
    }

    public void setSupportBackgroundTintList(ColorStateList colorStateList) {
        BackgroundTintHelper tintHelper = this.backgroundTintHelper;
        if (tintHelper != null) {
            tintHelper.setTintList(colorStateList);
        }
    }

    public void setSupportBackgroundTintMode(PorterDuff.Mode mode) {
        BackgroundTintHelper tintHelper = this.backgroundTintHelper;
        if (tintHelper != null) {
            tintHelper.setTintMode(mode);
        }
    }

    @Override
    public final void setTextAppearance(Context context, int i) {
        super.setTextAppearance(context, i);
        TextHelper helper = this.textHelper;
        if (helper != null) {
            helper.onSetTextAppearance(context, i);
        }
    }

    @Override
    public void setTextClassifier(TextClassifier textClassifier) {
        DownloadWorker classifierHelper;
        // Mirrors the getter's version split, so below 28 the value set is the one
        // getTextClassifier later returns.
        if (Build.VERSION.SDK_INT >= 28 || (classifierHelper = this.textClassifierHelper) == null) {
            super.setTextClassifier(textClassifier);
        } else {
            classifierHelper.textClassifier = textClassifier;
        }
    }

    @Override
    public Editable getText() {
        // Below API 28 the text comes from getEditableText instead of super.getText.
        if (Build.VERSION.SDK_INT >= 28) {
            return super.getText();
        }
        return getEditableText();
    }
}
