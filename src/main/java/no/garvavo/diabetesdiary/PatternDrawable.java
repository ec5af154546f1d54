package no.garvavo.diabetesdiary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * PatternDrawable is an Android Drawable subclass, which fills the canvas with a color and
 * renders a line of alternating squares along the top and bottom edges.
 */
public class PatternDrawable extends Drawable {
    /**
     * Rectangle size.
     */
    private int mSquareSize;

    /**
     * Color used to fill the background.
     */
    private int mFillColor;

    /**
     * Bitmap which holds the rendered pattern.
     */
    private Bitmap mBitmap = null;

    /**
     * Paints used to draw the pattern.
     */
    private Paint mPaintForeGround;
    private Paint mPaintBackGround;

    /**
     * Default constructor. After the PatternDrawable constructor has been called, the Drawable's
     * bounds must be set before it can be drawn.
     *
     * @param foregroundRgb the foreground color
     * @param backgroundRgb the background color
     * @param fillColor the fill color
     * @param size the size of the pattern squares
     */
    public PatternDrawable(int foregroundRgb, int backgroundRgb, int fillColor, int size) {
        mPaintForeGround = new Paint();
        mPaintForeGround.setColor(foregroundRgb);

        mPaintBackGround = new Paint();
        mPaintBackGround.setColor(backgroundRgb);

        mFillColor = fillColor;
        mSquareSize = size;
    }

    /*
     * (non-Javadoc)
     * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        // Generate the pattern bitmap if it hasn't been created yet
        if (mBitmap == null) {
            // Covers drawing before any bounds change has built the bitmap.
            generatePattern(getBounds().width(), getBounds().height());
        }
        // A null source rect draws the whole bitmap. It was built at the bounds size, so it maps
        // one to one.
        canvas.drawBitmap(mBitmap, null, getBounds(), null);
    }

    /**
     * Alpha property not supported.
     */
    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException("Setting alpha not supported.");
    }

    /**
     * ColorFilter property not supported.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        throw new UnsupportedOperationException("Setting color filter not supported.");
    }

    /**
     * Opacity property not supported in this drawable.
     */
    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int width = bounds.width();
        int height = bounds.height();
        // Each bounds change allocates a new ARGB_8888 bitmap of 4 bytes per pixel; for example
        // 200x50 takes 40,000 bytes.
        generatePattern(width, height);
    }

    private void generatePattern(int width, int height) {
        if ((width > 0) && (height > 0)) {
            // The integer division floors before ceil sees it, and max avoids dividing by zero
            // when the size is 0. For example, width 100 and size 30 give 3.
            int numRectangles = (int) Math.ceil(width / Math.max(mSquareSize, 1));
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(mBitmap);
            bitmapCanvas.drawColor(mFillColor);
            drawPatternLine(bitmapCanvas, numRectangles, true, 0);
            // The bottom line starts with the opposite color from the top, and its lower edge
            // meets the bitmap's bottom.
            drawPatternLine(bitmapCanvas, numRectangles, false, height - mSquareSize);
        }
    }

    private void drawPatternLine(Canvas bitmapCanvas, int numRectangles,
            boolean oddRectangles, int top) {
        boolean fill = oddRectangles;
        Rect rect = new Rect();
        // Using <= draws one extra square to cover the remainder, with the overhang clipped. Width
        // 100 and size 30 draw 4 squares spanning 0 to 120.
        for (int i = 0; i <= numRectangles; i++) {
            rect.top = top;
            rect.left = i * mSquareSize;
            rect.bottom = rect.top + mSquareSize;
            rect.right = rect.left + mSquareSize;
            if (fill) {
                bitmapCanvas.drawRect(rect, mPaintForeGround);
            } else {
                bitmapCanvas.drawRect(rect, mPaintBackGround);
            }
            fill = !fill;
        }
    }
}
