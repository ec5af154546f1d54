/*
 * Custom view that draws a 270° grey track, a green arc over the part of it given by the progress,
 * the percentage in the centre and a caption under it. The setters clamp or replace their input
 * and call invalidate. onDraw takes all sizes from the smaller side of the view, so the drawing
 * scales with its layout.
 */
package no.garvavo.diabetesdiary.tailoring.arcprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Goal card progress: an open arc filled in proportion to the progress (0 to 100), the percentage
 * in the middle and a caption under it.
 */
public class ArcProgress extends View {

    /**
     * A 270° sweep leaves a 90° gap, which onDraw centres at the bottom.
     */
    private static final float ARC_ANGLE = 270f;

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    private int mProgress = 0;
    private String mBottomText = "";

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 6 dp, so 12 px at density 2.
        mArcPaint.setStrokeWidth(6 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.BLACK);
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setBottomText(String bottomText) {
        // Null becomes "", so onDraw always has text to draw.
        mBottomText = bottomText != null ? bottomText : "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mArcPaint.getStrokeWidth();
        // The stroke width is taken off so the stroke's outer half stays inside the view. A 200 by
        // 300 view with a 12 px stroke gives size 188, left 6 and top 56.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mArcRect.set(left, top, left + size, top + size);
        // 270 - 135 = 135°. Angles run clockwise from 3 o'clock, so the arc spans 135° to 405° and
        // the gap is centred on 90°, the bottom.
        float start = 270f - ARC_ANGLE / 2f;

        mArcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mArcRect, start, ARC_ANGLE, false, mArcPaint);
        mArcPaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
        // The sweep grows linearly with progress. At 40 it is 270 × 40 / 100 = 108°.
        canvas.drawArc(mArcRect, start, ARC_ANGLE * mProgress / 100f, false, mArcPaint);

        mTextPaint.setTextSize(size / 4f);
        // The baseline is lowered by size/12 so the text, a quarter of size high, sits near the
        // vertical centre.
        canvas.drawText(mProgress + "%", mArcRect.centerX(), mArcRect.centerY() + size / 12f, mTextPaint);
        mTextPaint.setTextSize(size / 9f);
        // The caption sits size/20 above the square's bottom, inside the gap left by the arc.
        canvas.drawText(mBottomText, mArcRect.centerX(), mArcRect.bottom - size / 20f, mTextPaint);
    }
}
