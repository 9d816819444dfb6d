package com.mivorio.dev844351.app976472;

import android.databinding.ViewDataBinding;

/**
 * Inflation and filling of list rows: the row layout, and how a title and an image go into it.
 * Implementations are shared between activities, so they keep no Context or View.
 */
public interface ItemBindingUtils {

    /**
     * The row layout; it has a binding class.
     */
    int getLayoutId();

    /**
     * Shows the title and the drawable imageResId, the image sized by aspectRatio ("W:H").
     */
    void bind(ViewDataBinding binding, String title, int imageResId, String aspectRatio);
}
