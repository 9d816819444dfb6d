/*
 * Everything a row needs is read from the activity once, in the constructor: the class names, the
 * titles and the image ids are kept in arrays, and the activity's ItemBindingUtils both inflates
 * each row and fills it. Taps on a row go to the given ItemClickListener together with the row's
 * holder. Later changes to the activity's resources or class list are not seen by an adapter
 * already built.
 */
package com.mivorio.dev844351.app976472;

import android.content.res.TypedArray;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dashboard's rows: one per screen of the dashboard's class array, with the title of
 * R.array.activity_000_titles and the image of R.array.activity_000_images at the same index
 * (R.drawable.dashboard_item_default past its end). Ids are stable: each follows its class name.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {

    private final ItemBindingUtils itemBindingUtils;
    private final ItemClickListener listener;
    private final String aspectRatio;
    private final String[] classNames;
    private final String[] titles;
    private final int[] imageIds;

    public <A extends DashboardActivity & ItemBindingProvider> DashboardAdapter(
            A activity, ItemClickListener listener, String aspectRatio) {
        this.itemBindingUtils = activity.getItemBindingUtils();
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        // The activity is passed as the Context for its own class list.
        this.classNames = activity.getClassNamesArray(activity);
        this.titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        TypedArray images = activity.getResources().obtainTypedArray(R.array.activity_000_images);
        // Sized to the class names, not to the image array, so every row has an image id: with 5
        // classes and 3 images, indexes 3 and 4 get the default drawable.
        imageIds = new int[classNames.length];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = i < images.length()
                    ? images.getResourceId(i, R.drawable.dashboard_item_default)
                    : R.drawable.dashboard_item_default;
        }
        // The TypedArray must be recycled once its ids are copied out, and no longer read after.
        images.recycle();
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // Bounding by both arrays keeps onBindViewHolder inside titles and classNames: 6 classes
        // and 4 titles give 4 rows. imageIds has classNames' length, so it is covered too.
        return Math.min(classNames.length, titles.length);
    }

    @Override
    public long getItemId(int position) {
        // Masking keeps the 32-bit hash as an unsigned value, so an id is never negative: a hash
        // of -1 becomes 4294967295 rather than -1 (RecyclerView.NO_ID).
        return classNames[position].hashCode() & 0xffffffffL;
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here, since RecyclerView adds it to the parent itself.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                itemBindingUtils.getLayoutId(), parent, false);
        final BindingViewHolder holder = new BindingViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row being removed or laid out has no position to open.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view, holder);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        itemBindingUtils.bind(holder.binding, titles[position], imageIds[position], aspectRatio);
    }
}
