package com.mivorio.dev452380.app471218;

import android.content.Context;

/**
 * The application's label.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the application's label (android:label). */
    public static int getAppLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * labelRes is 0 when the label is a literal string rather than a resource, and getString then
     * throws.
     */
    public static String getAppName(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
