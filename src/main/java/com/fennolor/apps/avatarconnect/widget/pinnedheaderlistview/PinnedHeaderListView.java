/*
 * Draws, after the list's own rows, the pinned header view that the adapter gives for the
 * partition of the first visible row, laid at the top edge over those rows. enablePinnedHeader
 * switches this on or off and asks for a redraw.
 */
package com.fennolor.apps.avatarconnect.widget.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that, with a PinnedHeaderListAdapter and its pinned header enabled, keeps the header
 * of the partition at the top drawn over the rows that scroll under it.
 */
public class PinnedHeaderListView extends ListView {

    private boolean pinnedHeaderEnabled = false;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enablePinnedHeader(boolean enabled) {
        pinnedHeaderEnabled = enabled;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing is drawn when pinning is off, the adapter is of another kind, or the list has no
        // rows.
        if (!pinnedHeaderEnabled || !(getAdapter() instanceof PinnedHeaderListAdapter) || getChildCount() == 0) {
            return;
        }
        PinnedHeaderListAdapter adapter = (PinnedHeaderListAdapter) getAdapter();
        int partition = adapter.getPartitionForPosition(getFirstVisiblePosition());
        // A negative partition, or one without a pinned header, leaves the rows as they are.
        if (partition < 0 || partition >= adapter.getPinnedHeaderCount()) {
            return;
        }
        View header = adapter.getPinnedHeaderView(partition, null, this);
        // The header is measured to the list's full width and at most its height, then laid out at
        // y 0 on every frame.
        header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        header.layout(0, 0, getWidth(), header.getMeasuredHeight());
        header.draw(canvas);
    }
}
