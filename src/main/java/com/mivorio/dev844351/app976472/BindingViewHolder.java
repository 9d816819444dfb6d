/*
 * Keeps a data binding together with its row for a RecyclerView adapter, using the binding's root
 * view as the row.
 */
package com.mivorio.dev844351.app976472;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Row of a binding list: holds the binding of the row's views.
 */
public class BindingViewHolder extends RecyclerView.ViewHolder {

    public final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
