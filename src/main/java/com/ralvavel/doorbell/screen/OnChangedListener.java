/*
 * Callback telling a listener that a view reported a change flag.
 */
package com.ralvavel.doorbell.screen;

import android.view.View;

public interface OnChangedListener {
    void OnChanged(View view, boolean changed);
}
