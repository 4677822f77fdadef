/*
 * Every text or size change runs fitText. fitText measures the text on a copy of the paint,
 * starting from the size the layout set, and steps down one pixel at a time until the text fits
 * the padded width.
 */
package com.sysato.radar.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line text whose size shrinks, from the size the layout gives, until the text fits the
 * view's width.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8;
	private final float mMaxTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// getTextSize is in pixels and is read before any fitting, so each fit restarts from this
		// ceiling.
		mMaxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		fitText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText(w);
	}

	private void fitText(int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		// Before layout the width is 0, so a text change then is skipped, and onSizeChanged fits
		// it later.
		if (available <= 0) {
			return;
		}
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		// The floor is 8 px even if the text still overflows. Example: too wide at 36 px but
		// fitting at 35 px gives 35.
		while (size > MIN_TEXT_SIZE && paint.measureText(text) > available) {
			size--;
			paint.setTextSize(size);
		}
		// Pixel units match both mMaxTextSize and MIN_TEXT_SIZE.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
