/*
 * bind wraps a dashboard_item root that is already inflated. The constructor casts the root to
 * ConstraintLayout and looks up the image and title views once. Every override reports that there
 * is nothing to bind, so callers set the views' content directly.
 */
package com.mivorio.dev844351.app976472.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev844351.app976472.R;

/**
 * Binding of res/layout/dashboard_item.xml, written as the data-binding compiler would generate
 * it: the layout has no variables, only the views the dashboard fills.
 */
public class DashboardItemBinding extends ViewDataBinding {

    public final ConstraintLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(DataBindingComponent bindingComponent, View root) {
        // 0 observable fields, which matches onFieldChange never reacting.
        super(bindingComponent, root, 0);
        itemRoot = (ConstraintLayout) root;
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
        // Tags the root with this binding so the binding can be found from the view again.
        setRootTag(root);
    }

    public static DashboardItemBinding bind(View view, DataBindingComponent bindingComponent) {
        return new DashboardItemBinding(bindingComponent, view);
    }

    @Override
    public void invalidateAll() {
        // requestRebind ends in executeBindings, which does nothing.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Every variable id is rejected, because the layout declares none.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // no variables to bind
    }
}
