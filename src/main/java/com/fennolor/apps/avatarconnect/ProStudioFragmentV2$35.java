/*
 * Gives every position a span of one, so each item fills one grid cell.
 */
package com.fennolor.apps.avatarconnect;

import android.support.v7.widget.GridLayoutManager;

class ProStudioFragmentV2$35 extends GridLayoutManager.SpanSizeLookup {
    @Override
    public int getSpanSize(int position) {
        return 1;
    }
}
