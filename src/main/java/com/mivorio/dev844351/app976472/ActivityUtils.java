/*
 * Turns class-array entries into activity classes and reads resources from those activities'
 * themes. getActivityClass stores the application context in appContext, and
 * resolveLayoutAttribute reads themes through it, so resolveLayoutAttribute returns 0 until some
 * getActivityClass call has run.
 */
package com.mivorio.dev844351.app976472;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Lookups for the screens named in the class arrays.
 */
public final class ActivityUtils {

    /**
     * The application context of the last lookup; resolveLayoutAttribute reads themes through it.
     */
    private static Context appContext;

    private ActivityUtils() {
    }

    /**
     * The class of a class-array entry: a fully qualified name, or a simple name in the app's
     * package. Null when there is no such class.
     */
    public static Class<?> getActivityClass(Context context, String className) {
        // Stored before the empty-name check, so even a lookup that returns null leaves the
        // context ready for theme lookups.
        appContext = context.getApplicationContext();
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            return Class.forName(getActivityClassName(context, className));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The fully qualified name of a class-array entry.
     */
    static String getActivityClassName(Context context, String className) {
        // An entry without a dot gets the package name prepended, so "Audio610979" becomes the
        // package name plus ".Audio610979". Any dot counts as qualified, so ".Audio610979" is used
        // as is.
        return className.indexOf('.') < 0 ? context.getPackageName() + "." + className : className;
    }

    /**
     * The resource the theme of the given activity (its own, or the application's) assigns to a
     * reference attribute; 0 when the class is null or unknown, or the theme sets no such
     * attribute.
     */
    public static int resolveLayoutAttribute(Class<?> activityClass, int attrId) {
        Context context = appContext;
        if (activityClass == null || context == null) {
            return 0;
        }
        try {
            ActivityInfo info = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, activityClass), 0);
            Resources.Theme theme = context.getResources().newTheme();
            // getThemeResource gives the application theme when the activity sets none, and
            // force=true applies the style over the fresh theme's values.
            theme.applyStyle(info.getThemeResource(), true);
            TypedValue value = new TypedValue();
            // Resolving references follows chained attributes to the final value; a literal value
            // that is no resource leaves resourceId at 0.
            if (theme.resolveAttribute(attrId, value, true)) {
                return value.resourceId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not declared in the manifest
        }
        return 0;
    }
}
