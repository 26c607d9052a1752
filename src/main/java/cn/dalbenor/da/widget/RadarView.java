/*
 * A view that draws three radar rings and, while scanning, a 30° wedge that turns. The sweep
 * runnable advances the angle, redraws and posts itself again every 40 ms until scanning is
 * cleared. startScan and stopScan switch that loop on and off. setup sets the pixel diameter that
 * onMeasure asks for, and setDirection picks the turning sense.
 */
package cn.dalbenor.da.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Radar of the add-tag screen: rings with a beam that turns while scanning, clockwise for a
 * positive direction and counter-clockwise for a negative one.
 */
public class RadarView extends View {
    /**
     * 6° every 40 ms is 150° a second, one full turn in 2.4 s.
     */
    static final int FRAME_MILLIS = 40;
    static final int DEGREES_PER_FRAME = 6;

    /**
     * In pixels; it stays 0 until setup is called, and resolveSize still lets an exact layout size
     * win.
     */
    int diameter;
    int direction = 1;
    int angle = 0;
    boolean scanning = false;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    final Runnable sweep = new Runnable() {
        @Override
        public void run() {
            if (!scanning)
                return;
            // Adding 360 keeps the operand positive before %, so a counter-clockwise step from 0
            // gives 354, not -6.
            angle = (angle + direction * DEGREES_PER_FRAME + 360) % 360;
            invalidate();
            // The loop ends at the scanning check above, or when stopScan removes this pending
            // post.
            postDelayed(this, FRAME_MILLIS);
        }
    };

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sizes the radar to the given diameter in dp.
     */
    public void setup(Context context, int diameterDp) {
        diameter = (int) (diameterDp * context.getResources().getDisplayMetrics().density);
        requestLayout();
    }

    public void setDirection(int direction) {
        // Any negative value means counter-clockwise; zero or positive means clockwise.
        this.direction = direction < 0 ? -1 : 1;
    }

    public void startScan() {
        // Without this guard, a second start would post a second sweep and double the speed.
        if (scanning)
            return;
        scanning = true;
        post(sweep);
    }

    public void stopScan() {
        scanning = false;
        removeCallbacks(sweep);
        // Redraws so the wedge disappears at once.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(diameter, widthMeasureSpec), resolveSize(diameter, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-side keeps the rings inside a view that is not square.
        float radius = Math.min(cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.rgb(0x1A, 0x3A, 0x5C));
        // The rings sit at one third, two thirds and the full radius.
        for (int ring = 1; ring <= 3; ring++)
            canvas.drawCircle(cx, cy, radius * ring / 3, paint);
        if (scanning) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(0x80, 0x2E, 0x7D, 0x32));
            // Canvas angles run clockwise from 3 o'clock. A sweep of -direction·30 puts the wedge
            // behind the leading edge: with direction 1 and angle 90 it covers 60–90. useCenter
            // makes it a pie slice.
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, angle, -direction * 30, true, paint);
        }
    }
}
