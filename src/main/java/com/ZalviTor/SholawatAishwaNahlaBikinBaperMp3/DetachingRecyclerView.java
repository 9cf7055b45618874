/*
 * A RecyclerView that, on being detached from its window, swaps its adapter for null and recycles
 * the existing item views, so a detached list keeps neither adapter nor bound views.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attr) {
        super(context, attr);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attr,
                                 final int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; the true argument removes and recycles the current
        // views rather than keeping them for a new adapter.
        swapAdapter(null, true);
    }
}
