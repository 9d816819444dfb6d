/*
 * Checks the dashboard activity from the outside: taps on its list rows, its toolbar share action,
 * the grid's column count on three screen sizes, and the up button of one listed screen. Each test
 * creates the activity through Robolectric with open(), which also drains the main looper so
 * posted work has run before any assertion; the up test builds its own screen instead. The tests
 * read what the UI started from the shadow's record of started intents, and the tap test also
 * resets the static NavigationState fields before each click.
 */
package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * setup() takes the activity through create, start, resume and visible; the idle then runs
     * anything those steps posted to the main looper, so the list already has its rows.
     */
    private static Dashboard_000 open() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    @Test
    public void tapOnAnItemOpensThatScreen() {
        Dashboard_000 dashboard = open();
        // The class-name array drives the loop, so its length is taken as the number of rows.
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        ViewGroup list = (ViewGroup) dashboard.findViewById(R.id.dashboard_list);
        // Tall enough to lay out every item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // An exact 1080 by 4000 pixel layout lets the list create a child for every row, so
        // getChildAt(i) is not null for any index in the loop.
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < classes.length; i++) {
            // Set before each click so the assertions below show that the click itself cleared
            // them: pending goes from true to false and count from 3 to 0.
            NavigationState.pending = true;
            NavigationState.count = 3;

            list.getChildAt(i).performClick();

            // The launch is for a result, so it is read from that record rather than from
            // getNextStartedActivity; reading pops the entry, which leaves the queue empty for the
            // next row.
            ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
            assertEquals(ActivityUtils.getActivityClassName(dashboard, classes[i]),
                    started.intent.getComponent().getClassName());
            // The scene transition's shared elements go with the launch.
            assertNotNull(started.options);
            assertFalse(NavigationState.pending);
            assertEquals(0, NavigationState.count);
        }
        // A click on a row being removed has no position.
        dashboard.onItemClick(list.getChildAt(0), RecyclerView.NO_POSITION, 0, null);
        // null here means the NO_POSITION click started nothing, since every earlier launch was
        // already popped.
        assertNull(shadowOf(dashboard).getNextStartedActivityForResult());
    }

    @Test
    public void shareActionSharesTheApp() {
        Dashboard_000 dashboard = open();
        Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.toolbar);

        // performIdentifierAction returns true only when the menu item was found and handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share_app, 0));

        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and its text must name the
        // package.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(dashboard.getPackageName()));
    }

    @Test
    public void theGridHasAsManyColumnsAsTheWidthHoldsWithinItsBounds() {
        int[] expected = {2, 5, 8};
        String[] screens = {"w360dp-h800dp-port", "w1000dp-h600dp-land", "w2000dp-h1200dp-land"};
        for (int i = 0; i < screens.length; i++) {
            // Qualifiers must be set before open() so the activity is created with that width,
            // height and orientation; the expected spans for 360, 1000 and 2000 dp wide are 2, 5
            // and 8.
            RuntimeEnvironment.setQualifiers(screens[i]);
            RecyclerView list = (RecyclerView) open().findViewById(R.id.dashboard_list);
            assertEquals(screens[i], expected[i], ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        }
    }

    @Test
    public void upFromAListedScreenBringsTheDashboardBack() {
        // The screen binds the player in onStart.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric only connects a bindService call when a binder is registered for the
        // component, so the player's own binder is handed to the screen's onStart.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), player.onBind(null));
        Audio611874 screen = Robolectric.buildActivity(Audio611874.class).setup().get();
        // Masking with the flag keeps the check independent of the other display option bits.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
                screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), started.getComponent().getClassName());
        // CLEAR_TOP makes the framework return to an existing dashboard and drop the screens above
        // it instead of stacking a new one.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theRootDashboardOffersNoUp() {
        Dashboard_000 dashboard = open();
        ActionBar actionBar = dashboard.getSupportActionBar();
        // The root shows no up arrow, and its title comes from the string resource.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), actionBar.getTitle());
    }
}
