/*
 * A ViewPager whose paging by the user can be switched off with setCanScroll. While the flag is
 * false it reports no horizontal scroll and declines both intercepting and handling touches; while
 * it is true every override defers to ViewPager.
 */
package com.melverix.DLNAControl.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BaseViewPager extends ViewPager {

    private boolean canScroll = true; //viewPager是否可以滚动  

    /** 
     * Constructor 
     * @param context context  
     */  
    public BaseViewPager(Context context) {  
        super(context);  
    }  

    /** 
     * Constructor 
     * @param context context  
     * @param attrs attribute set  
     */  
    public BaseViewPager(Context context,AttributeSet attrs){  
        super(context,attrs);  
    }  

    /**
     * The flag is read on each later touch and scroll query, so a change applies from the next
     * gesture.
     */
    public void setCanScroll(boolean isCanScroll){  
        this.canScroll = isCanScroll;  
    }  

    @SuppressLint("NewApi")  
    @Override  
    public boolean canScrollHorizontally(int direction) {  

        if (!canScroll) {  
            return false;  
        }  

        return super.canScrollHorizontally(direction);  
    }  

    @Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) {  
        // Not intercepting leaves the whole gesture to child views, so they still get their taps.
        if (!canScroll) {  
            return false;  
        }  
  
        return super.onInterceptTouchEvent(ev);  
    }  
  
    @Override  
    public boolean onTouchEvent(MotionEvent ev) {  
  
        if (!canScroll) {  
            return false;  
        }  
  
        return super.onTouchEvent(ev);  
    }  
}
