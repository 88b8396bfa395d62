/*
 * Edits a tone curve stored as a flat array of x,y pairs, drawing it over a quartered grid and
 * reporting the finished edit through Listener. onDraw samples the curve through LutLab.curveEval,
 * so the drawn line comes from that evaluator, while the dots show the raw control points. A
 * gesture runs DOWN, then MOVE, then UP or CANCEL. DOWN snapshots pts into touchStartPts and picks
 * or inserts the point held in dragIndex, MOVE edits that point in place, UP reports a copy, and
 * CANCEL restores the snapshot. Setters change colors, channel or points and then redraw.
 */
package local.kage.field;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/** Touch curve editor. Points are normalized (x,y) pairs in [0,1] (y up), kept in x order.
 *  The plot shows a dashed identity diagonal and the curve in the selected channel's color.
 *  Tap empty space to add a point, drag a point to move it; the first and last points stay
 *  pinned to x = 0 and x = 1. */
public class LabCurveView extends View {

    /**
     * Called on finger lift after a point was grabbed or added, with a copy of the points and
     * committed set to true; a cancelled gesture does not call it.
     */
    public interface Listener { void onCurveChanged(double[] points, boolean committed); }

    private final Paint gridPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint diagPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint panelPaint  = new Paint();
    private final Paint curvePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotStroke   = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Entry 2k is the x and 2k+1 the y of point k, so pts.length/2 is the point count; the touch
     * code edits this array in place.
     */
    private double[] pts = LutLab.defaultCurve();
    private int channel = 0;              // 0 luma, 1 red, 2 green, 3 blue
    /**
     * Index of the point under the finger, or -1 when no gesture holds one; MOVE does nothing
     * while it is -1.
     */
    private int dragIndex = -1;
    /**
     * Copy of pts taken on ACTION_DOWN so ACTION_CANCEL can roll back inserts and moves; cleared
     * on UP.
     */
    private double[] touchStartPts;
    private Listener listener;

    private int bgColor    = 0xFF0A0A0A;
    private int fgColor    = 0xFFF6F4EF;
    private int dimColor   = 0xFF9C968C;
    private int hairColor  = 0xFF2B2B2B;
    private int panelColor = 0xFF1A1A1A;

    /**
     * Field initializers run after the View constructor, so getResources is ready here, and every
     * stroke width and radius below scales with it.
     */
    private final float density = getResources().getDisplayMetrics().density;

    public LabCurveView(Context context) {
        super(context);
        setBackgroundColor(bgColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0.6f * density);
        diagPaint.setStyle(Paint.Style.STROKE);
        diagPaint.setStrokeWidth(0.8f * density);
        float[] dash = new float[]{4f * density, 4f * density};
        diagPaint.setPathEffect(new DashPathEffect(dash, 0f));
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(2f * density);
        curvePaint.setStrokeCap(Paint.Cap.ROUND);
        curvePaint.setStrokeJoin(Paint.Join.ROUND);
        dotPaint.setStyle(Paint.Style.FILL);
        dotStroke.setStyle(Paint.Style.STROKE);
        dotStroke.setStrokeWidth(1.2f * density);
        // Colors come from the theme fields and the channel, so they are set in one method that
        // setColors and setChannel also call.
        applyThemeColors();
    }

    public void setColors(int fg, int dim, int hair, int panel) {
        fgColor = fg; dimColor = dim; hairColor = hair; panelColor = panel;
        applyThemeColors();
        invalidate();
    }

    private void applyThemeColors() {
        gridPaint.setColor(hairColor);
        // identity diagonal: the dim tone at low alpha
        diagPaint.setColor(Color.argb(90, Color.red(dimColor), Color.green(dimColor),
                Color.blue(dimColor)));
        panelPaint.setColor(panelColor);
        curvePaint.setColor(curveColor());
        dotPaint.setColor(curveColor());
        // The dot outline uses the panel color, so each dot looks cut out of the plot background.
        dotStroke.setColor(panelColor);
    }

    /** Luma uses the foreground color, each RGB channel gets its own tint. */
    private int curveColor() {
        switch (channel) {
            case 1: return 0xFFEB5C52; // red
            case 2: return 0xFF6BD17A; // green
            case 3: return 0xFF6690F2; // blue
            default: return fgColor;   // luma
        }
    }

    /**
     * Out-of-range channels clamp to 0..3, so 7 becomes blue and -2 becomes luma; the paints are
     * recolored because curveColor reads the channel.
     */
    public void setChannel(int ch) { channel = Math.max(0, Math.min(3, ch)); applyThemeColors(); invalidate(); }

    public void setPoints(double[] newPoints) {
        // Stores a clone so drags do not edit the caller's array, and null falls back to the
        // default curve. Resetting dragIndex stops a MOVE from writing into the new array, and
        // dropping the snapshot stops a CANCEL from restoring the old points over it.
        pts = newPoints == null ? LutLab.defaultCurve() : newPoints.clone();
        dragIndex = -1;
        touchStartPts = null;
        invalidate();
    }

    public void setListener(Listener l) { listener = l; }

    private float pad() { return 10f * density; }
    /**
     * The floor of 1 keeps normalized() from dividing by zero when the view is smaller than its
     * padding.
     */
    private float plotW() { return Math.max(1f, getWidth() - pad() * 2f); }
    private float plotH() { return Math.max(1f, getHeight() - pad() * 2f); }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float p = pad(), w = plotW(), h = plotH();
        c.drawRect(p, p, p + w, p + h, panelPaint);
        // i = 1..3 draws the inner lines that split the plot into quarters; the outer edge is
        // drawn last.
        for (int i = 1; i < 4; i++) {
            float x = p + i * w / 4f, y = p + i * h / 4f;
            c.drawLine(x, p, x, p + h, gridPaint);
            c.drawLine(p, y, p + w, y, gridPaint);
        }
        // Runs from bottom-left to top-right, the y = x line, and is drawn under the curve.
        c.drawLine(p, p + h, p + w, p, diagPaint);
        Path path = new Path();
        // 96 segments, which is 97 samples including both ends at x = 0 and x = 1.
        int steps = 96;
        for (int i = 0; i <= steps; i++) {
            double x = i / (double) steps;
            double y = LutLab.curveEval(pts, x);
            float px = p + (float) x * w;
            // Screen y grows downward, so y is flipped: y = 0 lands on the plot bottom (p + h) and
            // y = 1 on the top (p).
            float py = p + (1f - (float) y) * h;
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        c.drawPath(path, curvePaint);
        int n = pts.length / 2;
        for (int i = 0; i < n; i++) {
            float px = p + (float) pts[i * 2] * w;
            float py = p + (1f - (float) pts[i * 2 + 1]) * h;
            c.drawCircle(px, py, 5f * density, dotPaint);
            // Same radius as the fill, so the stroke rings the dot in the panel color.
            c.drawCircle(px, py, 5f * density, dotStroke);
        }
        // The border is drawn after the dots so it stays on top where a dot sits on the edge.
        c.drawRect(p, p, p + w, p + h, gridPaint);
    }

    private double[] normalized(float x, float y) {
        // Maps view pixels into [0,1] on both axes with y flipped; touches in the padding land on
        // the nearest edge.
        double nx = Math.min(1f, Math.max(0f, (x - pad()) / plotW()));
        double ny = Math.min(1.0, Math.max(0.0, 1.0 - (y - pad()) / plotH()));
        return new double[]{nx, ny};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before layout there is no plot to map into, so the event is left unhandled.
        if (getWidth() <= 0 || getHeight() <= 0) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchStartPts = pts.clone();
            double[] q = normalized(event.getX(), event.getY());
            int n = pts.length / 2;
            // Grab radius is 0.09 in normalized units, and the nearest point inside it wins.
            // Because x and y scale separately, the radius is wider on screen along the longer
            // side.
            int hit = -1; double best = 0.09;
            for (int i = 0; i < n; i++) {
                double dx = pts[i * 2] - q[0], dy = pts[i * 2 + 1] - q[1];
                double d = Math.hypot(dx, dy);
                if (d < best) { best = d; hit = i; }
            }
            if (hit < 0) {
                // insert a new point in x order, bounded strictly between neighbors
                double x = Math.min(0.98, Math.max(0.02, q[0]));
                // idx is the first point whose x exceeds the tap, clamped to 1..n-1 so a new point
                // never goes before the first or after the last. With points at x = 0 and x = 1, a
                // tap at 0.5 gives idx = 1, and the array grows from 4 to 6 values.
                int idx = n;
                for (int i = 0; i < n; i++) if (pts[i * 2] > x) { idx = i; break; }
                idx = Math.max(1, Math.min(n - 1, idx));
                // Like a drag, the new point keeps 0.02 from each neighbour in x, so a tap at a
                // point's own x does not add a second point there.
                x = Math.min(pts[idx * 2] - 0.02, Math.max(pts[(idx - 1) * 2] + 0.02, x));
                double[] next = new double[pts.length + 2];
                // Copies the points before idx, writes the new pair, then shifts the rest two
                // slots right.
                System.arraycopy(pts, 0, next, 0, idx * 2);
                next[idx * 2] = x; next[idx * 2 + 1] = q[1];
                System.arraycopy(pts, idx * 2, next, idx * 2 + 2, pts.length - idx * 2);
                // The new point becomes the drag target, so the same gesture can go on to move it.
                pts = next; hit = idx;
            }
            dragIndex = hit;
            invalidate();
            return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragIndex >= 0) {
            double[] q = normalized(event.getX(), event.getY());
            int n = pts.length / 2;
            // Clamped into the current point count before indexing.
            int i = Math.max(0, Math.min(n - 1, dragIndex));
            double x = q[0];
            if (i == 0) x = 0.0; else if (i == n - 1) x = 1.0;
            else {
                // Interior points keep at least 0.02 from each neighbor in x, which keeps the x
                // order strict. With neighbors at 0.3 and 0.6, a drag to 0.1 gives x = 0.32.
                double lo = pts[(i - 1) * 2] + 0.02, hi = pts[(i + 1) * 2] - 0.02;
                x = Math.min(hi, Math.max(lo, x));
            }
            pts[i * 2] = x; pts[i * 2 + 1] = q[1];
            invalidate();
            return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (dragIndex >= 0) {
                dragIndex = -1;
                touchStartPts = null;
                // Only a gesture that grabbed or inserted a point notifies, and the clone keeps
                // the listener from sharing the live array.
                if (listener != null) listener.onCurveChanged(pts.clone(), true);
            }
            return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (touchStartPts != null) {
                // Restores the snapshot array itself, which undoes an insert as well as any moves;
                // the listener is not called.
                pts = touchStartPts;
                touchStartPts = null;
            }
            dragIndex = -1;
            invalidate();
            return true;
        }
        return true;
    }
}
