/*
 * Keeps the right-hand compound drawable in step with the text: it shows the normal image only
 * while the field has text. A touch within the button's width of the right padding is taken over:
 * a press shows the pressed image and a release clears the text.
 */
package com.dornero.android.user.ledou.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A text field with a clear button at its end, shown while the field has text.
 */
public class ClearEditText extends EditText {

    private Drawable clearDrawable;

    private Drawable clearActionDrawable;

    public ClearEditText(Context context) {
        super(context);
    }

    /**
     * The button as it shows, and as it shows while pressed.
     */
    public void setClearDrawables(Drawable normal, Drawable action) {
        clearDrawable = normal;
        clearActionDrawable = action;
        for (Drawable drawable : new Drawable[] {normal, action}) {
            if (drawable != null) {
                // Bounds are set here because setCompoundDrawables draws each drawable with its
                // own bounds.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        }
        showClearButton(clearDrawable);
    }

    private void showClearButton(Drawable drawable) {
        setCompoundDrawables(null, null, length() > 0 ? drawable : null, null);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        showClearButton(clearDrawable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right-hand drawable, which is null while the field is empty, so touches
        // then go to EditText.
        Drawable button = getCompoundDrawables()[2];
        // Example: width 300, right padding 10 and a 40-wide button take over touches at x of 250
        // or more.
        if (button != null && event.getX() >= getWidth() - getPaddingRight() - button.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showClearButton(clearActionDrawable);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // setText triggers onTextChanged, which hides the button because the field is now
                // empty.
                setText("");
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
