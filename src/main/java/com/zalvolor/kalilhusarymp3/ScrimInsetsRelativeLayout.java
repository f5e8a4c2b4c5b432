/*
 * RelativeLayout that paints its scrim drawable over the four system-window inset bands, using the
 * same attribute set as the frame layout version. fitSystemWindows keeps a copy of the insets and
 * enables drawing only if a drawable was read. draw paints the drawable into top, bottom, left and
 * right rectangles over the children. The drawable's invalidation callback follows the attach and
 * detach lifecycle.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A {@link RelativeLayout} that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {  
	/**
	 * The drawable is read from index 0 of the ScrimInsetsFrameLayout styleable and can be null.
	 */
	private Drawable scrimDrawable;

	/**
	 * This remains null until fitSystemWindows, and draw skips the scrim while it is null.
	 */
	private Rect insets;

	/**
	 * The same Rect is reset for each band, so draw avoids per-frame allocation.
	 */
	private Rect scrimBounds = new Rect();

	private InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
	                                 int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs,
	                            int defStyleAttr) {
		final TypedArray a =
						context.obtainStyledAttributes(attrs,
										R.styleable.ScrimInsetsFrameLayout,
										defStyleAttr, 0);
		if (a == null) {
			return;
		}
		scrimDrawable = a.getDrawable(0);
		a.recycle();
		// Drawing is disabled until insets are known; fitSystemWindows turns it on when a drawable
		// exists.
		setWillNotDraw(true);
	}

	@Override public void draw(Canvas canvas) {
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int saveCount = canvas.save();
			// The scroll translation keeps the bands on the view's visible edges instead of moving
			// with the content.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			// Example: height 1200 and a bottom inset of 96 give the band 1104 to 1200.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// Side bands lie between the top and bottom bands, so the corners get a single coat.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height -
											insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@SuppressWarnings("deprecation")
	@Override protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied rather than kept by reference. Returning true consumes them at
		// this view.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// While the view is attached, the drawable can invalidate it through this callback;
			// detach removes that link.
			scrimDrawable.setCallback(this);
		}
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public static interface InsetsCallback {
	}
}
