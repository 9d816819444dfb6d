package com.mivorio.dev844351.app976472;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A screen that lists other screens. After the base has set the content (which holds
 * R.id.dashboard_list, and optionally R.id.dashboard_background and R.id.dashboard_ad_layout),
 * onCreate fills the list from createAdapter(), laid out and spaced by the layout and decoration
 * hooks.
 */
public abstract class DashboardActivity extends MivorioActivity {

    /** getLayoutStyle(): one item per row. */
    static final int LAYOUT_STYLE_LIST = 1;
    /** getLayoutStyle(): a grid. */
    static final int LAYOUT_STYLE_GRID = 2;
    /** getDecorationType(): no decoration. */
    static final int DECORATION_NONE = 0;
    /** getDecorationType(): getDecorationSize() dp of space around each item. */
    static final int DECORATION_SPACE = 1;

    /**
     * Whether a tap may hand shared elements to the opened screen (API 21 and later); set in
     * onCreate.
     */
    protected boolean transitionsEnabled;

    protected abstract boolean isRootDashboard();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isShareActionEnabled();

    /**
     * True: the grid has as many columns as items of getLayoutMinSpanSize() dp fit across the
     * screen (at least enough that none is wider than getLayoutMaxSpanSize() dp, when that is not
     * 0), kept between getLayoutMinSpans() and the maximum for the orientation. False: it has
     * getLayoutColumns() columns.
     */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutColumns();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    /**
     * A hidden dashboard shows no title in its toolbar.
     */
    protected abstract boolean isHiddenActivity();

    public abstract String[] getClassNamesArray(Context context);

    protected abstract RecyclerView.Adapter<?> createAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(!isHiddenActivity());
        }

        ImageView background = findViewById(R.id.dashboard_background);
        if (background != null) {
            if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
                background.setImageResource(getBackgroundImageDrawableId());
                background.setVisibility(View.VISIBLE);
            } else {
                background.setVisibility(View.GONE);
            }
        }

        RecyclerView list = findViewById(R.id.dashboard_list);
        if (list != null) {
            list.setLayoutManager(getLayoutStyle() == LAYOUT_STYLE_LIST
                    ? new LinearLayoutManager(this) : new GridLayoutManager(this, getSpanCount()));
            if (getDecorationType() == DECORATION_SPACE) {
                final int space = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        getDecorationSize(), getResources().getDisplayMetrics()));
                list.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                            RecyclerView.State state) {
                        outRect.set(space, space, space, space);
                    }
                });
            }
            list.setAdapter(createAdapter());
        }
    }

    int getSpanCount() {
        if (!getLayoutMatchNaturalSpanSize()) {
            return Math.max(1, getLayoutColumns());
        }
        Configuration configuration = getResources().getConfiguration();
        float width = configuration.screenWidthDp;
        int spans = getLayoutMinSpanSize() > 0 ? (int) (width / getLayoutMinSpanSize()) : 1;
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(width / getLayoutMaxSpanSize()));
        }
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return Math.max(1, Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.dashboard_ad_layout);
        if (getShowAdsOnDashboard()) {
            AdHelper.loadAd(this, adLayout);
        } else if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
