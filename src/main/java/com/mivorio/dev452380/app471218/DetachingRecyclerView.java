/*
 * RecyclerView that clears its adapter once it is detached from its window.
 */
package com.mivorio.dev452380.app471218;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with removeAndRecycleExistingViews set to true recycles the
        // current item views and drops this view's reference to the adapter.
        swapAdapter(null, true);
    }

}
