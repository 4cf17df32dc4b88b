// Stand-in for the support library's DrawerLayout, built on FrameLayout: children with a
// horizontal layout_gravity are drawers, hidden until opened (no sliding animation).
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public DrawerLayout(Context context) { super(context); }
    public DrawerLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        b();
    }

    public void e(int gravity) { // openDrawer(gravity)
        for (int i = 0; i < getChildCount(); i++) {
            if (childSide(i) != 0 && childSide(i) == side(gravity)) {
                getChildAt(i).setVisibility(VISIBLE);
            }
        }
    }

    public void b() { // closeDrawers()
        for (int i = 0; i < getChildCount(); i++) {
            if (childSide(i) != 0) {
                getChildAt(i).setVisibility(GONE);
            }
        }
    }

    private int childSide(int childIndex) {
        return side(((LayoutParams) getChildAt(childIndex).getLayoutParams()).gravity);
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer gravity (START/END resolved), else 0. */
    private int side(int gravity) {
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int h = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return h == Gravity.LEFT || h == Gravity.RIGHT ? h : 0;
    }
}
