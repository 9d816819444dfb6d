/*
 * Gives the application's name as a string-resource id and as text. getId prefers the manifest
 * label's resource and falls back to R.string.app_name. getString reads the resource, except that
 * 0 and -1 read the package manager's label instead.
 */
package com.mivorio.dev844351.app976472;

import android.content.Context;

/**
 * The application's name, as the string resource the manifest labels the application with.
 */
public final class AppName {

    private AppName() {
    }

    /**
     * String-resource id of the application's label; R.string.app_name when the label is not a
     * resource.
     */
    public static int getId(Context context) {
        final int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /**
     * The application's name for an id from getId. An id that is no resource gives the label
     * the package manager reports.
     */
    public static String getString(Context context, int id) {
        if (id != 0 && id != -1) {
            return context.getString(id);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
