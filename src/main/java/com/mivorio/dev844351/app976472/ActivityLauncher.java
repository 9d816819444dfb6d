/*
 * Starts an activity named by a class-array entry. ActivityUtils.getActivityClassName turns the
 * entry into a fully qualified class name, which is sent as an explicit intent with optional start
 * options.
 */
package com.mivorio.dev844351.app976472;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the screens named in the class arrays.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Starts the activity named by a class-array entry (a simple name is taken from the app's
     * package).
     */
    public static void launch(Activity activity, String className) {
        launch(activity, className, null);
    }

    /** Starts it with the given options, such as a scene transition's. */
    public static void launch(Activity activity, String className, Bundle options) {
        Intent intent = new Intent();
        // The name is paired with the context's package, so the component is looked up inside this
        // app.
        intent.setClassName(activity, ActivityUtils.getActivityClassName(activity, className));
        activity.startActivity(intent, options);
    }
}
