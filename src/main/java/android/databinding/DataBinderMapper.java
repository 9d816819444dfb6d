/*
 * Resolves data-binding lookups for the one layout the app binds. A root view inflated from
 * dashboard_item becomes a DashboardItemBinding, and the tag "layout/dashboard_item_0" maps back
 * to that layout id. Any other layout id, tag or BR id gives null or 0, which callers take as no
 * binding.
 */
package android.databinding;

import android.view.View;

import com.mivorio.dev844351.app976472.R;
import com.mivorio.dev844351.app976472.databinding.DashboardItemBinding;

/**
 * Maps the app's binding layouts to their binding classes, as the data-binding compiler would
 * generate it; DataBindingUtil and ViewDataBinding look it up.
 */
class DataBinderMapper {

    static final int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId) {
        if (layoutId == R.layout.dashboard_item) {
            return DashboardItemBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /**
     * Multi-root bindings are never mapped, so this overload always returns null.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
            int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/dashboard_item_0".equals(tag)) {
            return R.layout.dashboard_item;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
