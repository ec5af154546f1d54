/*
 * Draws a track and a progress arc over fixed start and sweep angles, maps each touch's angle to a
 * progress clamped to 0..max, and reports changes through the listener.
 */
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in: a plain arc-shaped seek bar in place of the SeekArc library, which no registry serves.
 * A 300 degree arc, open at the bottom and turned by the arc rotation, shows progress from 0 to
 * max; touching the arc sets the progress and tells the listener, like a SeekBar.
 */
public class SeekArc extends View {

	public interface OnSeekArcChangeListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	private static final int START_ANGLE = 30;
	private static final int SWEEP_ANGLE = 300;

	private int mMax = 100;
	private int mProgress = 0;
	private int mRotation = 0;
	private OnSeekArcChangeListener mListener;
	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcRect = new RectF();

	public SeekArc(Context context) {
		this(context, null);
	}

	public SeekArc(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The attributes here go only to View; the library's SeekArc reads its own from XML, such as
	 * max, progress, arc angles and colours.
	 */
	public SeekArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeWidth(4 * density);
		mArcPaint.setColor(Color.LTGRAY);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(6 * density);
		mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
		mListener = listener;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		updateProgress(progress, false);
	}

	public void setMax(int max) {
		mMax = Math.max(1, max);
		updateProgress(mProgress, false);
	}

	public void setArcRotation(int rotation) {
		mRotation = rotation;
		invalidate();
	}

	private void updateProgress(int progress, boolean fromUser) {
		progress = Math.max(0, Math.min(mMax, progress));
		boolean changed = progress != mProgress;
		mProgress = progress;
		if (changed && mListener != null)
			mListener.onProgressChanged(this, progress, fromUser);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = mProgressPaint.getStrokeWidth();
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		mArcRect.set(left, top, left + size, top + size);
		// Canvas angles start at 3 o'clock; the arc starts START_ANGLE past 12 o'clock.
		float start = -90 + START_ANGLE + mRotation;
		mProgressPaint.setColor(isEnabled() ? 0xFF1565C0 : Color.GRAY);
		canvas.drawArc(mArcRect, start, SWEEP_ANGLE, false, mArcPaint);
		canvas.drawArc(mArcRect, start, SWEEP_ANGLE * mProgress / (float) mMax, false, mProgressPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null)
				mListener.onStartTrackingTouch(this);
			trackTouch(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			trackTouch(event);
			if (mListener != null)
				mListener.onStopTrackingTouch(this);
			setPressed(false);
			return true;
		}
		return false;
	}

	private void trackTouch(MotionEvent event) {
		setPressed(true);
		double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f))
				+ 90 - START_ANGLE - mRotation;
		angle = ((angle % 360) + 360) % 360;
		if (angle <= SWEEP_ANGLE)
			updateProgress((int) Math.round(angle / SWEEP_ANGLE * mMax), true);
	}
}
