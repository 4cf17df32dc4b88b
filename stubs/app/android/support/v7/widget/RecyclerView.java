// Stand-in for the support library's RecyclerView, built on a vertical LinearLayout:
// it rebuilds all of its rows whenever the adapter reports a change.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {
    private a adapter;
    private boolean dividers;

    public RecyclerView(Context context) { this(context, null); }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(GridLayoutManager layoutManager) { }

    public void a(s decoration) { // addItemDecoration(decoration)
        dividers = true;
        rebuild();
    }

    public void setAdapter(a adapter) {
        this.adapter = adapter;
        adapter.view = this;
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        for (int pos = 0; adapter != null && pos < adapter.a(); pos++) {
            if (dividers && pos > 0) {
                View line = new View(getContext());
                line.setBackgroundColor(Color.LTGRAY);
                addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
            }
            v holder = adapter.b(this, 0);
            adapter.a(holder, pos);
            addView(holder.itemView);
        }
    }

    /** Stand-in for RecyclerView.Adapter. */
    public abstract static class a {
        private RecyclerView view;

        public abstract void a(v holder, int position); // onBindViewHolder
        public abstract v b(ViewGroup parent, int viewType); // onCreateViewHolder
        public abstract int a(); // getItemCount

        public final void c(int position) { changed(); } // notifyItemInserted
        public final void d(int position) { changed(); } // notifyItemRemoved
        public final void a(int start, int count) { changed(); } // notifyItemRangeChanged
        public final void e() { changed(); } // notifyDataSetChanged

        private void changed() {
            if (view != null) {
                view.rebuild();
            }
        }
    }

    /** Stand-in for RecyclerView.ViewHolder. */
    public static class v {
        public final View itemView;

        public v(View itemView) { this.itemView = itemView; }
    }
}
