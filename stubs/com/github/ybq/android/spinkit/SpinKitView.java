// Stand-in for SpinKitView of the Android-SpinKit library, which is not served here:
// a plain indeterminate ProgressBar, made by layout inflation.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
