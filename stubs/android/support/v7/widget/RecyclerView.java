// Stand-in for the support library class android.support.v7.widget.RecyclerView,
// written for this app (com.elvabex.diamond).
// It is a FrameLayout holding a ListView that shows the adapter's rows. (It cannot extend
// ListView itself: ListView's getAdapter() returns ListAdapter, but this one returns Adapter.)
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter adapter;
    private Bridge bridge;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Only a size hint for the real RecyclerView; the rows are laid out the same either way.
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Rows show here even with no layout manager, unlike the support library, which lays out
     * nothing until one is set.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        bridge = null;
        if (adapter != null) {
            adapter.recyclerView = this;
            bridge = new Bridge(adapter);
        }
        list.setAdapter(bridge);
        if (bridge != null && pendingScrollPosition != NO_POSITION) {
            list.setSelection(pendingScrollPosition);
            pendingScrollPosition = NO_POSITION;
        }
    }

    void scrollToPositionInternal(int position) {
        if (bridge == null) {
            pendingScrollPosition = position;
        } else {
            list.setSelection(position);
        }
    }

    int findFirstCompletelyVisibleItemPositionInternal() {
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return NO_POSITION;
    }

    // Shows the Adapter's rows in the ListView. Each row view is the itemView of a ViewHolder;
    // the holder is kept in a map (not in the view's tag, which stays free for the adapter).
    private final class Bridge extends BaseAdapter {
        private final Adapter adapter;
        private final Map<View, ViewHolder> holders = new HashMap<>();

        Bridge(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = convertView != null ? holders.get(convertView) : null;
            // The ListView reports a single view type, so a recycled row of another type is
            // dropped and a new holder is created; the support library instead keeps spare holders
            // in pools by type.
            if (holder == null || holder.itemViewType != type) {
                holder = adapter.onCreateViewHolder(RecyclerView.this, type);
                holder.itemViewType = type;
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null && recyclerView.bridge != null) {
                recyclerView.bridge.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            // The support library returns NO_POSITION after notifyDataSetChanged until the next
            // layout pass; this stub keeps returning the position of the last bind.
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
