// Stand-in for the support library's GridLayoutManager; the RecyclerView stand-in
// always lays out a single column, so this only carries the constructor.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager {
    public GridLayoutManager(Context context, int spanCount) { }
}
