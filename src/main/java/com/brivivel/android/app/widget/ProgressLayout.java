/*
 * Toggles between its own children and a progress bar that it adds on first use; switchState sets
 * each child's visibility so that only one side shows.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** Shows either its content or a progress bar in its place. */
public class ProgressLayout extends FrameLayout {
    public enum State {
        CONTENT, PROGRESS
    }

    private ProgressBar mProgressBar;

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void switchState(State state) {
        // Created on the first call only and added after the existing children, centred over them.
        if (mProgressBar == null) {
            mProgressBar = new ProgressBar(getContext());
            addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child is shown when being the bar matches being in PROGRESS: PROGRESS shows only
            // the bar, and CONTENT shows every other child.
            boolean shown = (child == mProgressBar) == (state == State.PROGRESS);
            child.setVisibility(shown ? VISIBLE : GONE);
        }
    }
}
