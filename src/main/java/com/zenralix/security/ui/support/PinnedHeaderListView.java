/*
 * A ListView that draws one extra header view over its rows, either fixed at the top or pushed
 * upward and faded by the next section. onMeasure measures the header and caches its size.
 * onLayout places the header at the top and calls updatePinnedHeader with the first visible
 * position. That method asks the adapter for a header state, lets it fill the header with an
 * alpha, and sets headerPinned. dispatchDraw then paints the header over the rows only while
 * headerPinned is true. The adapter must implement PinnedHeaderAdapter.
 */
package com.zenralix.security.ui.support;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {
    /**
     * The adapter's side: the header state at a position (0 hidden, 1 pinned, 2 pushed up by the
     * next section), and the filling of the header for that position with an alpha.
     */
    public interface PinnedHeaderAdapter {
        int getHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    /**
     * Not added as a row; the list measures, lays out and draws it itself, and null turns all
     * pinning logic off.
     */
    private View headerView;
    /**
     * Written by updatePinnedHeader, cleared by setHeaderView, and read by dispatchDraw to decide
     * whether the header is painted this frame.
     */
    private boolean headerPinned;
    /**
     * Size from the last onMeasure, reused every time the header is laid out.
     */
    private int headerWidth;
    private int headerHeight;
    private PinnedHeaderAdapter pinnedAdapter;

    public PinnedHeaderListView(final Context context) {
        super(context);
    }

    public PinnedHeaderListView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PinnedHeaderListView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Does nothing until a header view is set; adapter states 0, 1 and 2 hide, pin, and push the
     * header, while any other value leaves headerPinned as it was.
     */
    public final void updatePinnedHeader(final int firstVisibleItem) {
        if (this.headerView != null) {
            // Needs setAdapter to have run first, because pinnedAdapter is dereferenced here.
            switch (pinnedAdapter.getHeaderState(firstVisibleItem)) {
                case 0: {
                    this.headerPinned = false;
                    return;
                }
                case 1: {
                    // A pinned header is fully opaque (255) and is re-laid out only if something
                    // moved it off the top.
                    this.pinnedAdapter.configurePinnedHeader(this.headerView, firstVisibleItem, 255);
                    if (this.headerView.getTop() != 0) {
                        this.headerView.layout(0, 0, this.headerWidth, this.headerHeight);
                    }
                    this.headerPinned = true;
                    return;
                }
                case 2: {
                    // header is pushed up by the next section and fades out
                    final View child = this.getChildAt(0);
                    final int bottom = child.getBottom();
                    child.getHeight();
                    final int height = this.headerView.getHeight();
                    int top;
                    int alpha;
                    // Example: header height 40 and row bottom 30 give top = -10 and alpha =
                    // 30*255/40 = 191. Once the bottom is 40 or more, the header sits at 0 fully
                    // opaque. Because top+height equals bottom, alpha scales with how much of the
                    // header is still visible.
                    if (bottom < height) {
                        top = bottom - height;
                        alpha = (top + height) * 255 / height;
                    } else {
                        top = 0;
                        alpha = 255;
                    }
                    this.pinnedAdapter.configurePinnedHeader(this.headerView, firstVisibleItem, alpha);
                    if (this.headerView.getTop() != top) {
                        this.headerView.layout(0, top, this.headerWidth, top + this.headerHeight);
                    }
                    this.headerPinned = true;
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    public final void setHeaderView(final View headerView) {
        this.headerView = headerView;
        this.headerPinned = false;
        if (this.headerView != null) {
            // Disables the fading edge when a header is present, then requests layout so onMeasure
            // and onLayout size and place the new header.
            this.setFadingEdgeLength(0);
        }
        this.requestLayout();
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The header is drawn after the rows so it appears on top of them.
        super.dispatchDraw(canvas);
        if (this.headerPinned) {
            this.drawChild(canvas, this.headerView, this.getDrawingTime());
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.headerView != null) {
            // Resets the header to the top before updatePinnedHeader shifts it for the current
            // scroll position.
            this.headerView.layout(0, 0, this.headerWidth, this.headerHeight);
            this.updatePinnedHeader(this.getFirstVisiblePosition());
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.headerView != null) {
            // Measured with the list's own specs, so the header width follows the list.
            this.measureChild(this.headerView, widthMeasureSpec, heightMeasureSpec);
            this.headerWidth = this.headerView.getMeasuredWidth();
            this.headerHeight = this.headerView.getMeasuredHeight();
        }
    }

    @Override
    public void setAdapter(final ListAdapter listAdapter) {
        super.setAdapter(listAdapter);
        // Any adapter that does not implement PinnedHeaderAdapter makes this cast throw
        // ClassCastException; null passes through.
        this.pinnedAdapter = (PinnedHeaderAdapter) listAdapter;
    }
}
