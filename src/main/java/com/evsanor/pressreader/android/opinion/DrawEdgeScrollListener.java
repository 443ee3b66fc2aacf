/*
 * Detects a pull at a list edge. Each scroll state change counts up, and any real scroll resets
 * the count and cancels a pending check. Once three state changes arrive with no scroll between
 * them, a check runs 100 ms later and calls onDrawEdge. The counter is shared by both listener
 * methods and the runnable posted to the Handler.
 */
package com.evsanor.pressreader.android.opinion;

import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.view.paging.PaginationOnScrollListener;

public abstract class DrawEdgeScrollListener extends PaginationOnScrollListener {
    private int states;
    private Handler handler;
    private Runnable runnable;

    public DrawEdgeScrollListener() {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Checks the count again when it runs, then zeroes it first, so the next edge pull
                // needs three fresh state changes.
                if (states >= 3) {
                    states = 0;
                    onDrawEdge();
                }
            }
        };
        this.handler = new Handler();
    }

    protected abstract void onDrawEdge();

    // Several scroll state changes without any actual scrolling mean the list is pulled at its edge.
    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        // Drops any pending check so that the 100 ms delay restarts from the latest state change.
        handler.removeCallbacks(runnable);
        states++;
        if (states >= 3) {
            handler.postDelayed(runnable, 100);
        }
        super.onScrollStateChanged(view, newState);
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        handler.removeCallbacks(runnable);
        states = 0;
    }
}
