/*
 * Fills dashboard_item rows for DashboardAdapter, which inflates them with the id that getLayoutId
 * returns, so bind may cast to that layout's binding class.
 */
package com.mivorio.dev844351.app976472;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mivorio.dev844351.app976472.databinding.DashboardItemBinding;

/**
 * Fills dashboard_item rows: the title, and the image loaded with Glide into a view whose
 * height follows the aspect ratio.
 */
public class DashboardItemBindingUtils implements ItemBindingUtils {

    @Override
    public int getLayoutId() {
        return R.layout.dashboard_item;
    }

    @Override
    public void bind(ViewDataBinding binding, String title, int imageResId, String aspectRatio) {
        // The cast holds only for a binding inflated from R.layout.dashboard_item.
        DashboardItemBinding item = (DashboardItemBinding) binding;
        item.itemTitle.setText(title);
        ViewGroup.LayoutParams params = item.itemImage.getLayoutParams();
        // The ratio is applied only when the image sits in a ConstraintLayout; otherwise it keeps
        // its own height.
        if (params instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) params).dimensionRatio = aspectRatio;
            // Setting the params again makes the view lay out with the new ratio.
            item.itemImage.setLayoutParams(params);
        }
        Glide.with(item.itemImage.getContext()).load(imageResId).into(item.itemImage);
    }
}
