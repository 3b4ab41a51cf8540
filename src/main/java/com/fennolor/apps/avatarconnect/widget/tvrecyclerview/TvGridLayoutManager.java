package com.fennolor.apps.avatarconnect.widget.tvrecyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/** Lays cards out in a grid of the given number of columns. */
public class TvGridLayoutManager extends GridLayoutManager {

    public TvGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
