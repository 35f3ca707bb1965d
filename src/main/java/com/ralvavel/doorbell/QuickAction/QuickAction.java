package com.ralvavel.doorbell.QuickAction;

import android.widget.PopupWindow;

/**
 * The popup that holds a row's ActionItems; an item's listener closes it with dismiss().
 */
public class QuickAction extends PopupWindow {
}
