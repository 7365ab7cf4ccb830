/*
 * Builds its two children in code: a label TextView above an EditText. Both show the layout's hint
 * text, and text and error calls are forwarded to the EditText.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** An EditText under its label (the layout's android:hint), showing its own error. */
public class FloatLabelEditText extends LinearLayout {
    private final TextView mLabel;
    private final EditText mEditText;

    public FloatLabelEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Only android:hint is requested, so it sits at index 0; recycle must follow the read.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        mLabel = new TextView(context);
        mLabel.setText(array.getText(0));
        array.recycle();
        mEditText = new EditText(context);
        // The hint is copied from the label, so it also shows inside the empty field.
        mEditText.setHint(mLabel.getText());
        addView(mLabel);
        addView(mEditText);
    }

    public EditText getEditText() {
        return mEditText;
    }

    public Editable getText() {
        return mEditText.getText();
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
    }

    public void setError(CharSequence error) {
        mEditText.setError(error);
    }
}
