package com.fennolor.apps.avatarconnect.widget.pinnedheaderlistview;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter made of partitions, each a cursor of rows under a header of its own. Subclasses
 * make and bind the header and row views; the partition's header can be pinned to the top of a
 * PinnedHeaderListView while its rows scroll under it.
 */
public abstract class PinnedHeaderListAdapter extends BaseAdapter {

    private static class Partition {
        final boolean showIfEmpty;
        final boolean hasHeader;
        Cursor cursor = null;

        Partition(boolean showIfEmpty, boolean hasHeader) {
            this.showIfEmpty = showIfEmpty;
            this.hasHeader = hasHeader;
        }

        int rows() {
            return cursor == null ? 0 : cursor.getCount();
        }

        /** Header and rows; a partition with no rows and no showIfEmpty takes no place at all. */
        int size() {
            int rows = rows();
            return rows == 0 && !showIfEmpty ? 0 : rows + (hasHeader ? 1 : 0);
        }
    }

    private final Context context;

    private final ArrayList<Partition> partitions = new ArrayList<Partition>();

    private boolean pinnedPartitionHeadersEnabled = false;

    public PinnedHeaderListAdapter(Context context) {
        this.context = context;
    }

    public void setPinnedPartitionHeadersEnabled(boolean enabled) {
        pinnedPartitionHeadersEnabled = enabled;
    }

    public boolean isPinnedPartitionHeadersEnabled() {
        return pinnedPartitionHeadersEnabled;
    }

    public void addPartition(boolean showIfEmpty, boolean hasHeader) {
        partitions.add(new Partition(showIfEmpty, hasHeader));
        notifyDataSetChanged();
    }

    /** Puts the rows of a partition in place; the cursor it had is closed. */
    public void changeCursor(int partition, Cursor cursor) {
        Cursor previous = partitions.get(partition).cursor;
        if (previous != null && previous != cursor) {
            previous.close();
        }
        partitions.get(partition).cursor = cursor;
        notifyDataSetChanged();
    }

    /** The partition the list position falls in; -1 past the end. */
    public int getPartitionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < partitions.size(); i++) {
            int end = start + partitions.get(i).size();
            if (position < end) {
                return i;
            }
            start = end;
        }
        return -1;
    }

    /** The row of the list position within its partition; -1 for the partition's header. */
    public int getOffsetInPartition(int position) {
        int start = 0;
        for (Partition partition : partitions) {
            int end = start + partition.size();
            if (position < end) {
                return position - start - (partition.hasHeader ? 1 : 0);
            }
            start = end;
        }
        return -1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Partition partition : partitions) {
            count += partition.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int partition = getPartitionForPosition(position);
        int offset = getOffsetInPartition(position);
        if (partition < 0 || offset < 0) {
            return null;
        }
        Cursor cursor = partitions.get(partition).cursor;
        cursor.moveToPosition(offset);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return getOffsetInPartition(position) >= 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /** The kinds of row view, item types 0 to getItemViewTypeCount() - 1; headers get one more. */
    public int getItemViewTypeCount() {
        return 2;
    }

    protected int getItemViewType(int partition, int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return getItemViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int partition = getPartitionForPosition(position);
        int offset = getOffsetInPartition(position);
        return offset < 0 ? getItemViewTypeCount() : getItemViewType(partition, offset);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int partition = getPartitionForPosition(position);
        int offset = getOffsetInPartition(position);
        Cursor cursor = partitions.get(partition).cursor;
        View view = convertView;
        if (offset < 0) {
            if (view == null) {
                view = newHeaderView(context, partition, cursor, parent);
            }
            bindHeaderView(view, partition, cursor);
        } else {
            cursor.moveToPosition(offset);
            if (view == null) {
                view = newView(context, partition, cursor, offset, parent);
            }
            bindView(view, partition, cursor, offset);
        }
        return view;
    }

    protected abstract View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent);

    protected abstract void bindHeaderView(View view, int partition, Cursor cursor);

    protected abstract View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent);

    protected abstract void bindView(View view, int partition, Cursor cursor, int position);

    /** The partitions whose header can be pinned. */
    public int getPinnedHeaderCount() {
        return pinnedPartitionHeadersEnabled ? partitions.size() : 0;
    }

    /** The header view that is drawn pinned while the partition's rows are at the top. */
    public View getPinnedHeaderView(int partition, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : newHeaderView(context, partition, partitions.get(partition).cursor, parent);
        bindHeaderView(view, partition, partitions.get(partition).cursor);
        return view;
    }
}
