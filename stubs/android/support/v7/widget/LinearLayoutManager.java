// Stand-in for the support library class android.support.v7.widget.LinearLayoutManager,
// written for this app (com.elvabex.diamond). It acts on the RecyclerView it is attached to
// with RecyclerView.setLayoutManager.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        return recyclerView.findFirstCompletelyVisibleItemPositionInternal();
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPositionInternal(position);
        }
    }
}
