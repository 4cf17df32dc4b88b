/*
 * Measures as an ImageView whose height follows the aspect ratio of its background bitmap: the
 * constructor reads that bitmap's pixel size once, and onMeasure keeps the given width and scales
 * it by height over width.
 */
package com.melverix.DLNAControl.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AutoAdjustHeightImageView extends ImageView  {

	private int imageWidth;
	private int imageHeight;

	public AutoAdjustHeightImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getImageSize();
	}
	
	private void getImageSize() {  
        Drawable drb=getBackground();  
        if(drb!=null){  
        	Bitmap bitmap = ((BitmapDrawable) drb).getBitmap();
        	imageWidth = bitmap.getWidth();
        	imageHeight = bitmap.getHeight();
        }  
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		//set Height
		int height = width * imageHeight/imageWidth;
		setMeasuredDimension(width, height);
	}

}
