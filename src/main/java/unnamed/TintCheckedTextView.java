/*
 * CheckedTextView that reads its check mark from the checkMark attribute itself. It routes
 * attribute loading, text appearance changes and drawable-state updates through a helper object
 * created in the constructor.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckedTextView;

public class TintCheckedTextView extends CheckedTextView {

    public static final int[] checkMarkAttrs = {android.R.attr.checkMark};

    public final jj backgroundHelper;

    public TintCheckedTextView(Context context, AttributeSet attrs) {
        super(Kk.a(context), attrs, android.R.attr.checkedTextViewStyle);
        backgroundHelper = new jj(this);
        backgroundHelper.a(attrs, android.R.attr.checkedTextViewStyle);
        backgroundHelper.a();
        // The check mark is read with checkedTextViewStyle as the default style, so a theme-level
        // checkMark applies. The typed array is recycled right afterwards and must not be used
        // after that.
        TypedArrayWrapper typedArrayWrapper = TypedArrayWrapper.obtain(getContext(), attrs, checkMarkAttrs, android.R.attr.checkedTextViewStyle, 0);
        setCheckMarkDrawable(typedArrayWrapper.getDrawable(0));
        typedArrayWrapper.typedArray.recycle();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        return AppUtils.applyHintText(connection, outAttrs, this);
    }

    @Override
    public void setCheckMarkDrawable(int resid) {
        setCheckMarkDrawable(gh.c(getContext(), resid));
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
        // The null check is needed because the superclass constructor runs before backgroundHelper
        // is assigned and can call this method and drawableStateChanged.
        if (backgroundHelper != null) {
            backgroundHelper.a(context, resid);
        }
    }

    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
        // The callback is wrapped together with this view before the superclass stores it.
        super.setCustomSelectionActionModeCallback(
                ActionModeWrapper.wrap(this, actionModeCallback));
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (backgroundHelper != null) {
            backgroundHelper.a();
        }
    }
}
