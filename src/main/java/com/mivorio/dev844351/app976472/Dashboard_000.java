/*
 * Configures a grid dashboard activity by overriding the base class's layout, toolbar, ads,
 * decoration and navigation hooks with fixed values, and opens the item tapped in a string array
 * of class names. A tap arrives through the holder overload of onItemClick, which passes the
 * adapter position, item id and binding to the four-argument overload. When transitionsEnabled is
 * set, that method reads the target activity's app bar layout, gives the tapped item's views
 * transition names built from the item id, and pairs them with shared names so the launch plays a
 * scene transition. Otherwise it launches plainly. In both cases it then resets NavigationState's
 * pending flag and count.
 */
package com.mivorio.dev844351.app976472;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.mivorio.dev844351.app976472.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000
        extends DashboardActivity implements ItemBindingProvider, ItemClickListener {

    /**
     * Because this is true, isRootDashboard returns true, and isParentReachable therefore always
     * returns false.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static, so one instance is created lazily by getItemBindingUtils and reused by every later
     * instance of this activity.
     */
    private static DashboardItemBindingUtils itemBindingUtils;

    private boolean flag = true;
    private boolean ready = true;

    /**
     * Shared by all instances and consulted only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected float getDecorationSize() {
        return 1;
    }

    @Override
    protected int getDecorationType() {
        return DECORATION_SPACE;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 8;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 3;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 2;
    }

    @Override
    protected int getLayoutStyle() {
        return LAYOUT_STYLE_GRID;
    }

    @Override
    protected boolean isParentReachable() {
        // The && short-circuits: with isRootDashboard returning true, canNavigateToParent is never
        // called.
        return !isRootDashboard() && helper.canNavigateToParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array as getClassNamesArray and onItemClick.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity is passed twice because it implements both ItemBindingProvider and
        // ItemClickListener.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same string resource as getActivityTitleForAnalytics, so the toolbar title and
        // the analytics title stay identical.
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The instance is created only on the first call. Every later call returns that same
        // shared instance.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }
        return itemBindingUtils;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding)  throws ClassCastException {
        // Class.cast throws ClassCastException for any other binding type and returns null for a
        // null binding.
        return DashboardItemBinding.class.cast(binding);
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With CLEAR_TOP, an existing instance in the task is brought forward and the activities
        // above it are finished, instead of stacking a second dashboard.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onItemClick(View view, BindingViewHolder holder) {
        // holder.binding is passed untyped. The overload casts it only when transitions are
        // enabled.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    /**
     * Looks up the target by position in the class array; positions outside it, such as
     * NO_POSITION, do nothing.
     */
    public void onItemClick(View view, int position, long itemId, ViewDataBinding binding) {
        String[] title_array = getResources().getStringArray(R.array.activity_000_titles);
        String[] class_array = getResources().getStringArray(R.array.activity_000_classes);
        // With a five-entry class array, positions 0 to 4 launch. Position 5 or -1 skips
        // everything, including the NavigationState reset below.
        if (position >= 0 && position < class_array.length) {
            // These defaults are overwritten only on the transition path.
            int itemLayoutId = 0;
            boolean hasImage = false;
            boolean hasCollapsingToolbar = false;
        if (transitionsEnabled) {
                String itemClass = class_array[position];
                // Resolves the class named in the array, then reads that class's app_bar_layout
                // attribute to learn which app bar it inflates.
                Class targetClass = ActivityUtils.getActivityClass(this, itemClass);
                itemLayoutId = ActivityUtils.resolveLayoutAttribute(targetClass, R.attr.app_bar_layout);
                // The target activity's app bar layout decides which shared element names to use
                switch (itemLayoutId) {
                    case R.layout.collapsing_app_bar_no_image:
                        hasImage = false;
                        hasCollapsingToolbar = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        hasImage = true;
                        hasCollapsingToolbar = true;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        hasImage = false;
                        hasCollapsingToolbar = false;
                        break;
                    // Any other layout id, including an unresolved one, is treated as a standard
                    // bar with an image.
                    default:
                        hasImage = true;
                        hasCollapsingToolbar = false;
                        break;
                }
                // This cast throws ClassCastException if the adapter bound a different binding
                // type.
                DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
                ConstraintLayout constraintLayout = itemBinding.itemRoot;
                if (constraintLayout != null) {
                    // The id suffix keeps names unique per item: item id 7 gives "item_root_7".
                    // The root gets a name but is not added to the shared pairs.
                    ViewCompat.setTransitionName(constraintLayout, "item_root_" + itemId);
                }
                View itemImage = itemBinding.itemImage;
                View itemTitle = itemBinding.itemTitle;
                if (itemImage != null) {
                    ViewCompat.setTransitionName(itemImage, "item_image_" + itemId);
                }
                View statusBarBackground = findViewById(android.R.id.statusBarBackground);
                View navigationBarBackground = findViewById(android.R.id.navigationBarBackground);
                // At most five pairs are added: image, title, status bar, navigation bar and
                // toolbar.
                List<Pair<View, String>> pairs = new ArrayList<>(8);
                if (itemImage != null) {
                    // The cast assumes the view is an ImageView. A ColorDrawable is a flat colour,
                    // so the image is shared as "activity_image" only when it shows a real picture
                    // and the target has an image; otherwise it morphs into the target's
                    // "app_bar_layout".
                    if (!(((ImageView) itemImage).getDrawable() instanceof ColorDrawable) && hasImage) {
                        pairs.add(Pair.create(itemImage, "activity_image"));
                    } else {
                        pairs.add(Pair.create(itemImage, "app_bar_layout"));
                    }
                }
                if (itemTitle != null) {
                    ViewCompat.setTransitionName(itemTitle, "item_title_" + itemId);
                    // The title flies into the collapsing toolbar or the plain toolbar, matching
                    // the target's bar type.
                    if (hasCollapsingToolbar) {
                        pairs.add(Pair.create(itemTitle, "collapsing_toolbar"));
                    } else {
                        pairs.add(Pair.create(itemTitle, "toolbar"));
                    }
                }
                // A window without bar backgrounds has no such views to share.
                if (statusBarBackground != null)
                    pairs.add(Pair.create(statusBarBackground, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                if (navigationBarBackground != null)
                    pairs.add(Pair.create(navigationBarBackground, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                pairs.add(Pair.create(toolbar, "toolbar"));
                String className = class_array[position];
                // The pairs become the ActivityOptions bundle that ActivityLauncher passes along
                // with the class name.
                ActivityLauncher.launch(this, className, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        pairs.toArray(new Pair[pairs.size()])).toBundle());
            } else {
                String className = class_array[position];
                ActivityLauncher.launch(this, className);
            }
                // Runs after both the transition launch and the plain launch.
                NavigationState.pending = false;
                NavigationState.count = 0;
        }
    }

    /**
     * Walks the view tree depth-first. It clears each background's callback so the drawable no
     * longer holds its view, then empties each group. The children are visited before
     * removeAllViews because getChildCount would be zero afterwards.
     */
    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
