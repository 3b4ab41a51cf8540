package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** The app's list of cards: a RecyclerView that its layout manager's saved state restores. */
public class StateFulRecyclerView extends RecyclerView {

    public StateFulRecyclerView(Context context) {
        super(context);
    }

    public StateFulRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateFulRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
