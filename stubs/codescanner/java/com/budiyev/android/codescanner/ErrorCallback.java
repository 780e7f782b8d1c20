// Stand-in for com.budiyev.android.codescanner.ErrorCallback (no registry serves it).
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Exception error);
}
