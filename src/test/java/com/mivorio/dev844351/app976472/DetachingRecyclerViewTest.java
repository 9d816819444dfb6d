/*
 * Checks that DetachingRecyclerView lets go of its adapter once it is removed from a view tree.
 * The list gets a layout manager and a three-item adapter and is added under the content view of a
 * visible activity, which attaches it to the window; it is then removed, and only that removal
 * detaches it.
 */
package com.mivorio.dev844351.app976472;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void releasesItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The activity is already set up and visible, so anything added under root is attached to
        // its window.
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Any nonzero count works here; the rows are never inspected.
                return 3;
            }
        };
        list.setAdapter(adapter);
        root.addView(list);
        assertSame(adapter, list.getAdapter());

        root.removeView(list);

        // Only the detach that removeView caused can have dropped the adapter.
        assertNull(list.getAdapter());
    }
}
