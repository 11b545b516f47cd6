/*
 * A RecyclerView that clears its adapter whenever it is removed from its window; the three
 * constructors only pass their arguments on to RecyclerView.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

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

    /**
     * The superclass detach runs first, then swapAdapter with true clears the adapter and also
     * removes and recycles the views it had bound.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
