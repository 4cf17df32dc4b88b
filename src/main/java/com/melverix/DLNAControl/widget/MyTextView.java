/*
 * Draws one line of trimmed text centred in the view, with a coloured line under it. onMeasure
 * sizes the view from the text bounds plus padding, or from an exact spec, and keeps that size in
 * fields for onDraw. onDraw runs drawText, which computes and saves the baseline, and then
 * drawUnderline, which reads that baseline and the font metrics, so the two must stay in that
 * order. Text must be set before the first measure or draw, since both read it.
 */
package com.melverix.DLNAControl.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.melverix.DLNAControl.util.DimenUtil;

public class MyTextView extends View {

	private Context context;
	/**
	 * Given in sp; initPaint converts it to pixels once through DimenUtil.
	 */
	private final int textSize = 17;
	private String text;
	private Paint paint;
	private Rect textBounds;
	private FontMetrics fontMetrics;
	private int contentHeight, contentWidth;
	private int textColor = Color.BLACK, underlineColor;
	private float baseline;
	
	public MyTextView(Context context) {
		this(context, null);
	}
	
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}
	
	public void setText(String text) {
		this.text = text.trim();
		invalidate();
	}
	
	/**
	 * Stored for the next draw only; unlike setText, this does not invalidate.
	 */
	public void setTextColor(int color) {
		textColor = color;
	}
	
	public void setTextUnderLineColor(int color) {
		underlineColor = color;
	}
	
	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(Color.BLACK);
		paint.setTextSize(DimenUtil.spToPx(context, textSize));
		textBounds = new Rect();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawText(canvas);
		drawUnderline(canvas);
	}
	
	private void drawText(Canvas canvas) {
		paint.setColor(textColor);
		fontMetrics = paint.getFontMetrics();
		// Centres the glyph box vertically: with contentHeight 100, ascent -40 and descent 10, the
		// baseline is 50 - 10 + 25 = 65, so the text spans 25 to 75.
		float baseline = contentHeight/2 - fontMetrics.descent 
						+ (fontMetrics.descent - fontMetrics.ascent)/2;
		float initX = contentWidth/2f;
		this.baseline = baseline;
		canvas.drawText(text, initX, this.baseline, paint);
	}
	
	private void drawUnderline(Canvas canvas) {
		paint.setColor(underlineColor);
		paint.setStrokeWidth(DimenUtil.dpToPx(context, 2));
		float lineWidth = paint.measureText(text, 0, text.length());
		// The underline sits half a descent plus 1dp below the baseline, centred under the text
		// as drawText centres it. The 2dp stroke width stays on the shared paint.
		float initY = baseline + fontMetrics.descent/2 + DimenUtil.dpToPx(context, 1);
		canvas.drawLine(contentWidth/2f - lineWidth/2, initY, 
				contentWidth/2f + lineWidth/2, initY, paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int contentWidth = 0, contentHeight = 0;
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int size = MeasureSpec.getSize(widthMeasureSpec);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		// Under UNSPECIFIED neither case matches and the width stays 0; AT_MOST uses the text
		// width plus padding and does not cap it at size.
		switch (mode) {
		case MeasureSpec.AT_MOST:
			contentWidth = getPaddingLeft() + getPaddingRight() + textBounds.width();
			break;
		case MeasureSpec.EXACTLY:
			contentWidth = size;
			break;
		}
		
		mode = MeasureSpec.getMode(heightMeasureSpec);
		size = MeasureSpec.getSize(heightMeasureSpec);
		switch (mode) {
		case MeasureSpec.AT_MOST:
			contentHeight = getPaddingTop() + getPaddingBottom() + textBounds.height();
			break;
		case MeasureSpec.EXACTLY:
			contentHeight = size;
			break;
		}
		
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
		setMeasuredDimension(contentWidth, contentHeight);
	}
}
