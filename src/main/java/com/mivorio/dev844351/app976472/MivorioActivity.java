package com.mivorio.dev844351.app976472;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook and,
 * when the toolbar is enabled, makes the layout's R.id.toolbar the action bar (with Up when a
 * parent is reachable). Ads load a while after the screen starts (onDelayedAdLoad).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Time between onStart and onDelayedAdLoad.
     */
    static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * The layout's R.id.toolbar once onCreate has set it as the action bar; null without one.
     */
    protected Toolbar toolbar;

    private final Handler delayHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    /**
     * Class names listed by the parent dashboard.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the toolbar colour reaches views it has made.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                onToolbarSwatchReady(((ColorDrawable) background).getColor(), -1);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        delayHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onStop() {
        delayHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /**
     * The toolbar's colour is known. -1 in either argument means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
    }

    /**
     * Called on the UI thread AD_LOAD_DELAY_MS after the screen starts.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Adds the base's entries to a menu the subclass has filled: with shareApp, an action that
     * shares the app. Returns true so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareApp) {
        if (shareApp) {
            MenuItem item = menu.add(Menu.NONE, R.id.share_app, Menu.NONE, R.string.share_app);
            item.setIcon(android.R.drawable.ic_menu_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isParentReachable()) {
                    navigateUp();
                    return true;
                }
                break;
            case R.id.share_app:
                shareApp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Brings the parent dashboard (the launcher screen) forward, finishing the screens above it.
     */
    private void navigateUp() {
        Intent intent = NavigationHelper.getParentIntent(this);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.share_app_text, getString(R.string.app_name), getPackageName()));
        startActivity(Intent.createChooser(intent, getString(R.string.share_app)));
    }

    /**
     * Decides whether Up leads anywhere: the parent dashboard is the app's launcher screen, and it
     * must list this screen's class. The style names the navigation look ("material") and does not
     * change the answer.
     */
    static class NavigationHelper {

        NavigationHelper() {
        }

        boolean canNavigateToParent(MivorioActivity activity, String style) {
            Intent parent = getParentIntent(activity);
            if (parent == null || parent.getComponent() == null
                    || parent.getComponent().getClassName().equals(activity.getClass().getName())) {
                return false;
            }
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            for (String className : classNames) {
                if (ActivityUtils.getActivityClass(activity, className) == activity.getClass()) {
                    return true;
                }
            }
            return false;
        }

        static Intent getParentIntent(Activity activity) {
            Intent launch = activity.getPackageManager()
                    .getLaunchIntentForPackage(activity.getPackageName());
            if (launch == null || launch.getComponent() == null) {
                return null;
            }
            return new Intent().setComponent(new ComponentName(activity, launch.getComponent().getClassName()));
        }
    }

    /**
     * The same decision under the name the audio screens use.
     */
    static class ParentChecker extends NavigationHelper {

        ParentChecker() {
        }

        boolean check(MivorioActivity activity, String style) {
            return canNavigateToParent(activity, style);
        }
    }
}
