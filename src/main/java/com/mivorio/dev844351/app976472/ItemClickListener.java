package com.mivorio.dev844351.app976472;

import android.view.View;

/**
 * Receives taps on the rows of a binding list.
 */
public interface ItemClickListener {

    void onItemClick(View view, BindingViewHolder holder);
}
