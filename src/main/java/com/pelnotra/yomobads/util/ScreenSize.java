/*
 * Reads the default display's size in pixels once, at construction, and reports 0 for both sides
 * when no WindowManager is available.
 */
package com.pelnotra.yomobads.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenSize {

    private Point size;

    public ScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            size = new Point();
            wm.getDefaultDisplay().getSize(size);
        }
    }

    public int getWidth() {
        // size stays null when the system service was missing.
        return size != null ? size.x : 0;
    }

    public int getHeight() {
        return size != null ? size.y : 0;
    }
}
