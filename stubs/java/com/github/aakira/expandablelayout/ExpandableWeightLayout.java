// Stand-in for the library class com.github.aakira.expandablelayout.ExpandableWeightLayout (expandablelayout), which no registry serves: only what the app calls.
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Starts expanded; toggle() hides its content or shows it again (no animation).
 */
public class ExpandableWeightLayout extends RelativeLayout {

    public ExpandableWeightLayout(Context context) {
        super(context);
    }

    public ExpandableWeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void toggle() {
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
    }
}
