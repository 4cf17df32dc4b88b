/*
 * Robolectric tests of three custom views built on the application context outside any activity:
 * an image view whose height follows its background, a pager whose scrolling can be switched off,
 * and a text view that trims its text and draws it centred with an underline. Each test drives
 * measure, layout, touch or draw directly and reads the results from the view or from
 * Robolectric's canvas shadow.
 */
package com.melverix.DLNAControl.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.melverix.DLNAControl.activity.AppTest;
import com.melverix.DLNAControl.util.DimenUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WidgetsTest extends AppTest {
    @Test
    public void imageHeightFollowsTheBackgroundsAspect() {
        // The expectation treats the launcher icon as square: an exact width of 300 gives a height
        // of 300, overriding the exact height of 50.
        AutoAdjustHeightImageView view = new AutoAdjustHeightImageView(app(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "@mipmap/ic_launcher").build());
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void pagerRefusesScrollingWhenTurnedOff() {
        BaseViewPager pager = new BaseViewPager(app());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(app());
                container.addView(page);
                return page;
            }
        });
        // ViewPager only reports it can scroll right once it has a laid-out width, so measure and
        // layout must come before the scroll checks.
        pager.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        pager.layout(0, 0, 300, 300);
        // One down event at the centre is reused for all three calls; with scrolling on, the pager
        // consumes it.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0);
        assertTrue(pager.canScrollHorizontally(1));
        assertTrue(pager.onTouchEvent(down));
        pager.setCanScroll(false);
        assertFalse(pager.canScrollHorizontally(1));
        assertFalse(pager.onTouchEvent(down));
        assertFalse(pager.onInterceptTouchEvent(down));
    }

    @Test
    public void textViewMeasuresAndDrawsItsUnderlinedText() {
        MyTextView view = new MyTextView(app());
        view.setText("  Renderer ");
        view.setTextUnderLineColor(Color.RED);
        Paint paint = new Paint();
        // The expected size is the tight ink bounds of the trimmed word at 17sp, so with AT_MOST
        // and no padding the view must wrap exactly those bounds, not the font's line height.
        paint.setTextSize(DimenUtil.spToPx(app(), 17));
        Rect bounds = new Rect();
        paint.getTextBounds("Renderer", 0, 8, bounds);
        view.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(bounds.width(), view.getMeasuredWidth());
        assertEquals(bounds.height(), view.getMeasuredHeight());

        view.setPadding(10, 4, 10, 4);
        // EXACTLY specs must win over the text size, and the padding doesn't change them.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(40, view.getMeasuredHeight());
        // A one-element array lets the anonymous canvas record the colour, since inner classes can
        // capture only effectively final locals.
        int[] textColor = {0};
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                textColor[0] = paint.getColor();
                super.drawText(text, x, y, paint);
            }
        };
        view.draw(canvas);
        // No text colour is set, so the text is drawn in black; the red set earlier applies only
        // to the underline.
        assertEquals(Color.BLACK, textColor[0]);
        assertEquals("Renderer", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertEquals(100f, shadowOf(canvas).getDrawnTextEvent(0).x, 0.01f);
        assertEquals(Color.RED, shadowOf(canvas).getDrawnLine(0).paint.getColor());
        // Both the text's x and the underline's midpoint must sit at 100, half the exact width of
        // 200, which shows both are centred horizontally.
        assertEquals(100f, (shadowOf(canvas).getDrawnLine(0).startX + shadowOf(canvas).getDrawnLine(0).stopX) / 2, 0.01f);
    }
}
