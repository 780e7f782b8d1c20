// Stand-in for com.budiyev.android.codescanner.ScanMode (no registry serves it).
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE, CONTINUOUS, PREVIEW
}
