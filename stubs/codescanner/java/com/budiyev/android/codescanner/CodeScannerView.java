// Stand-in for com.budiyev.android.codescanner.CodeScannerView (no registry serves it): the view
// the camera preview would fill; here an empty frame that takes clicks.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
