/*
 * Launches the app as the home screen would, waits under Robolectric until its visible images and
 * delayed ad work have run, then prints every visible text and image and checks the dashboard
 * rows. start resolves the package's launch intent to an activity class, drives that activity
 * through setup, and idles the main looper until imagesLoaded finds a drawable in every visible
 * ImageView or about five seconds pass. describe walks the same view tree afterwards, so the test
 * must call start first for the printout and assertions to see a settled screen.
 */
package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part as Android would (finds the launcher activity, starts it, lets
 * its queued work run) and prints what is on the screen. README: mvn -B -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StartTest {

    static Activity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity, and its component gives the
        // class to build, so the test follows whatever the manifest declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume and makes its window visible,
        // so the decor view and its children exist before polling.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Image loads finish on Glide's threads and come back through the main looper.
        for (int i = 0; i < 500 && !imagesLoaded(activity.getWindow().getDecorView()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // and the work the screen delays (the ad load).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MivorioActivity.AD_LOAD_DELAY_MS));
        return activity;
    }

    /**
     * True when each ImageView that is itself VISIBLE holds a drawable. Ancestors' visibility is
     * not checked, so a visible ImageView inside a hidden group still has to load. A leaf that is
     * not an ImageView, or an empty group, counts as loaded.
     */
    private static boolean imagesLoaded(View view) {
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE) {
            return ((ImageView) view).getDrawable() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!imagesLoaded(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One line per text or image shown. */
    static void describe(View view, List<String> out) {
        // A hidden view ends the walk for its whole subtree, unlike imagesLoaded.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass with text is reported here. One with empty text falls through to
        // the child walk and prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add("  text: " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable d = ((ImageView) view).getDrawable();
            // Only Glide bitmap drawables report their bitmap config, giving a line such as
            // "image: GlideBitmapDrawable ARGB_8888 in 300x200".
            String bitmap = d instanceof GlideBitmapDrawable
                    ? " " + ((GlideBitmapDrawable) d).getBitmap().getConfig() : "";
            out.add("  image: " + d.getClass().getSimpleName() + bitmap
                    + " in " + view.getWidth() + "x" + view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void startShowsTheDashboardWithEveryScreen() throws Exception {
        Activity activity = start();
        List<String> screen = new ArrayList<>();
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println(activity.getClass().getSimpleName() + ":");
        for (String line : screen) {
            System.out.println(line);
        }

        // The app must launch straight into Dashboard_000, with one list row per entry of the
        // titles array, in the same order.
        assertEquals(Dashboard_000.class, activity.getClass());
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.dashboard_list);
        // All rows must be real children of the list, so every title has an inflated row at this
        // point.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.item_title)).getText().toString());
            Drawable image = ((ImageView) row.findViewById(R.id.item_image)).getDrawable();
            // GlideConfiguration's decode format: ARGB_8888 even for these opaque JPEGs.
            assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) image).getBitmap().getConfig());
        }
    }
}
