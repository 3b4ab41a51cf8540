package com.fennolor.apps.avatarconnect.widget.ParallaxRecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A RecyclerView adapter with a header row above its items that scrolls slower than the list (a
 * parallax header). Subclasses create, bind and count the items; positions given to them and to
 * the click listener count the items only, without the header.
 */
public abstract class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The view types: an item, and the header. */
    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_HEADER = 2;

    /** How much slower than the list the header moves. */
    private static final float PARALLAX_FACTOR = 0.5f;

    /** Told when an item is tapped, with the item's position. */
    public interface OnClickEvent {
        void onClick(View v, int position);
    }

    /**
     * Told while the header scrolls: percentage is how far it is scrolled away (0 to 1), offset
     * how many pixels the list has scrolled.
     */
    public interface OnParallaxScroll {
        void onParallaxScroll(float percentage, float offset, View parallax);
    }

    private List<T> data;

    private FrameLayout headerContainer = null;

    private View header = null;

    private boolean shouldClipView = true;

    private int scrolled = 0;

    private OnClickEvent onClickEvent = null;

    private OnParallaxScroll onParallaxScroll = null;

    private RecyclerView.OnScrollListener scrollListener = null;

    public ParallaxRecyclerAdapter(List<T> data) {
        this.data = data;
    }

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxRecyclerAdapter<T> adapter, int position);

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<T> adapter, int viewType);

    public abstract int getItemCountImpl(ParallaxRecyclerAdapter<T> adapter);

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnClickEvent(OnClickEvent onClickEvent) {
        this.onClickEvent = onClickEvent;
    }

    public void setOnParallaxScroll(OnParallaxScroll onParallaxScroll) {
        this.onParallaxScroll = onParallaxScroll;
    }

    /** Whether the header is cut off where it leaves its row, rather than drawn over the items. */
    public void setShouldClipView(boolean shouldClipView) {
        this.shouldClipView = shouldClipView;
        if (headerContainer != null) {
            headerContainer.setClipChildren(shouldClipView);
        }
    }

    /** Puts the header above the items of the list, moving at half the list's speed as it scrolls. */
    public void setParallaxHeader(View header, RecyclerView view) {
        this.header = header;
        headerContainer = new FrameLayout(header.getContext());
        headerContainer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        headerContainer.setClipChildren(shouldClipView);
        headerContainer.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        scrolled = 0;
        if (scrollListener != null) {
            view.removeOnScrollListener(scrollListener);
        }
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolled = Math.max(0, scrolled + dy);
                translateHeader(scrolled);
            }
        };
        view.addOnScrollListener(scrollListener);
        notifyDataSetChanged();
    }

    private void translateHeader(int offset) {
        if (header == null) {
            return;
        }
        header.setTranslationY(offset * PARALLAX_FACTOR);
        if (onParallaxScroll != null) {
            int height = Math.max(1, headerContainer.getHeight());
            float percentage = Math.min(1f, offset / (float) height);
            onParallaxScroll.onParallaxScroll(percentage, offset, header);
        }
    }

    private int headerCount() {
        return headerContainer != null ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return getItemCountImpl(this) + headerCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER && headerContainer != null) {
            if (headerContainer.getParent() instanceof ViewGroup) {
                ((ViewGroup) headerContainer.getParent()).removeView(headerContainer);
            }
            return new RecyclerView.ViewHolder(headerContainer) {
            };
        }
        final RecyclerView.ViewHolder holder = onCreateViewHolderImpl(parent, this, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition() - headerCount();
                if (onClickEvent != null && position >= 0) {
                    onClickEvent.onClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position >= headerCount()) {
            onBindViewHolderImpl(holder, this, position - headerCount());
        }
    }
}
