// Stand-in for the support library's DividerItemDecoration (under its shortened name):
// a marker that makes the RecyclerView stand-in put a 1px gray line between rows.
package android.support.v7.widget;

import android.content.Context;

public class s {
    public s(Context context, int orientation) { }
}
