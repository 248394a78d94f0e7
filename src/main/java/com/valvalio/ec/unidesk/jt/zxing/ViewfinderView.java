/*
 * Draws the scan overlay: a mask around a centred square frame, the frame outline, and a 4-pixel
 * laser bar. The bar moves down 6 pixels per draw and wraps back to the top. Every onDraw
 * recomputes the frame from the current view size and schedules a redraw of just the frame area
 * after 30 ms, so the animation keeps itself going.
 */
package com.valvalio.ec.unidesk.jt.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valvalio.ec.unidesk.jt.R;

/**
 * 扫描框：框外半透明遮罩、框线和上下移动的扫描线
 */
public class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 30L;
    private static final int LASER_STEP = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor;
    private final int frameColor;
    private final int laserColor;
    private final Rect frame = new Rect();
    /**
     * The starting value of -1 is below any frame top, so the first draw moves the bar to the top
     * of the frame.
     */
    private int laserTop = -1;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskColor = getResources().getColor(R.color.viewfinder_mask);
        frameColor = getResources().getColor(R.color.viewfinder_frame);
        laserColor = getResources().getColor(R.color.viewfinder_laser);
    }

    /**
     * 扫描框：居中的正方形，边长为宽高中较小者的 5/8
     */
    public Rect getFramingRect() {
        // Returns the same Rect instance each time, overwritten on every call. For example, a
        // 1080x1920 view gives side = 675, left = (1080-675)/2 = 202 and top = (1920-675)/2 = 622.
        int side = Math.min(getWidth(), getHeight()) * 5 / 8;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        frame.set(left, top, left + side, top + side);
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect rect = getFramingRect();
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is 0, so the rectangle is empty. Nothing is drawn and no redraw
        // is scheduled.
        if (rect.isEmpty()) {
            return;
        }
        // 遮罩
        paint.setColor(maskColor);
        paint.setStyle(Paint.Style.FILL);
        // Four rectangles cover the areas above, left of, right of and below the frame, leaving
        // the frame itself unmasked.
        canvas.drawRect(0, 0, width, rect.top, paint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, paint);
        canvas.drawRect(rect.right, rect.top, width, rect.bottom, paint);
        canvas.drawRect(0, rect.bottom, width, height, paint);
        // 框线
        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(rect, paint);
        // 扫描线
        if (laserTop < rect.top || laserTop > rect.bottom - 4) {
            laserTop = rect.top;
        }
        paint.setColor(laserColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect.left + 8, laserTop, rect.right - 8, laserTop + 4, paint);
        laserTop += LASER_STEP;
        postInvalidateDelayed(ANIMATION_DELAY, rect.left, rect.top, rect.right, rect.bottom);
    }
}
