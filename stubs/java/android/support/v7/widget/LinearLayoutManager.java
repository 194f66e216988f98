// Stand-in for the support library's LinearLayoutManager (not served by the registries reached
// here): the vertical list of the RecyclerView stand-in, with the two members the project calls.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : -1;
    }
}
