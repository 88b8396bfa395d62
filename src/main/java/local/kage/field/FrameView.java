/*
 * Shows a bitmap aspect-fitted and centered in the view, with its own zoom (1 to 6 times) and pan,
 * and turns touches into callbacks on a single Listener: brush dabs in source coordinates,
 * normalized move or drag deltas, or layer scale and rotation steps. fit() computes the unzoomed
 * rectangle baseDst from the view and bitmap sizes, and applyView() maps it through viewScale and
 * the pan offsets into dst, which onDraw, toSource and the normalized deltas all read.
 * onTouchEvent hands every event to handleLayerGesture when layer mode is on, brush mode is off
 * and a listener is set. Otherwise a small state machine drops out of a brush stroke or one-finger
 * drag into a two-finger pinch as soon as a second pointer lands. Touches are ignored until
 * setGeometry supplies a non-empty image rectangle.
 */
package local.kage.field;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** ビットマップを表示し、ブラシ描画・2 本指ズーム/パン・レイヤー変形ジェスチャーを扱う View。 */
public class FrameView extends View {
    /** ブラシ・移動・ズーム・レイヤー操作の通知先。 */
    public interface Listener {
        /**
         * Called once at finger down and once per interpolated step during a move; x and y are in
         * srcW by srcH source space, and radius is brushRadius unscaled.
         */
        void onBrush(float x, float y, float radius, boolean erase);
        /**
         * Paired with onStrokeEnd, which fires when the finger lifts, on cancel, or when a second
         * finger starts a pinch.
         */
        void onStrokeStart();
        void onStrokeEnd();
        /**
         * Sent only outside brush mode while viewScale is 1; deltas are fractions of the displayed
         * rectangle's width and height.
         */
        void onMove(float dxNorm, float dyNorm);
        /**
         * Fired by zoomBy after the scale actually changes, and by resetView.
         */
        default void onViewZoomChanged(float scale) {}
        /** レイヤーを指でつかんで移動 ( 正規化座標の差分 )。 */
        default void onLayerDrag(float dxNorm, float dyNorm) {}
        /** レイヤーを 2 本指で拡縮 ( scale 倍率 ) と回転 ( rotDeg 度差分 )。 */
        default void onLayerTransform(float scale, float rotDeg) {}
        /** レイヤージェスチャーが終わった時に呼ばれる。 */
        default void onLayerGestureEnd() {}
    }

    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 等倍フィット基準矩形 ( viewScale=1 の時の描画矩形 )。
     *  viewScale で自身の中心まわりに拡縮し、viewTx/Ty でパンする */
    private final RectF baseDst = new RectF();
    /** 実描画矩形 ( onDraw が使う ) = baseDst を viewScale/pan で写したもの */
    private final RectF dst = new RectF();
    /**
     * Region of the bitmap, in bitmap pixels, that corresponds to the srcW by srcH source space;
     * toSource divides by its size, so touches are refused while it is empty.
     */
    private final RectF imageRect = new RectF();
    private final float density;
    /**
     * User zoom, kept between 1 and 6 by zoomBy; only values above 1 allow panning.
     */
    private float viewScale = 1f;
    /**
     * Offset of dst's center from baseDst's center in view pixels, clamped by applyView so the
     * image edge never moves inside the view.
     */
    private float viewTx = 0f, viewTy = 0f;
    /** ブラシの押指で隠れないよう、円を押指から少し上へ出す量 (px) */
    private float cursorOffsetY = 0f;
    private float brushRadius = 46f;
    /**
     * suppressUntilUp is set when a pinch starts and swallows events until the last finger lifts,
     * so the finger left behind after a pinch cannot paint.
     */
    private boolean erase, brushMode, suppressUntilUp;
    /**
     * strokeActive is true only between onStrokeStart and onStrokeEnd, so each stroke gets at most
     * one end callback even when both a pinch and a lift could end it.
     */
    private boolean tracking, strokeActive;
    private float lastX, lastY;
    private int srcW = 1, srcH = 1;
    /**
     * -1 means no finger is down; onDraw draws the brush cursor only while touchX is non-negative.
     */
    private float touchX = -1, touchY = -1;
    private int backdrop = 0xFF111111;
    private boolean layerGesture;

    public FrameView(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        begin();
    }

    private void begin() {
        setBackgroundColor(this.backdrop);
        cursor.setStyle(Paint.Style.STROKE);
        cursor.setStrokeWidth(1.5f);
        cursor.setColor(0xCCFFFFFF);
    }

    public void setTheme(int backdrop, int accent) {
        this.backdrop = backdrop;
        setBackgroundColor(backdrop);
        cursor.setColor(accent);
        invalidate();
    }

    public void setBitmap(Bitmap b) {
        // Zoom and pan are reset only when the size changes or either bitmap is null, so replacing
        // the bitmap with an edited one of the same size keeps the user's view.
        boolean sizeChanged = b == null || bitmap == null
                || b.getWidth() != bitmap.getWidth() || b.getHeight() != bitmap.getHeight();
        bitmap = b;
        if (sizeChanged) {
            viewScale = 1f; viewTx = 0f; viewTy = 0f;
        }
        fit();
        invalidate();
    }

    /** ズーム ( >=1 ) を ( fx, fy ) を中心にかける。fx/fy は View 座標 */
    public void zoomBy(float factor, float fx, float fy) {
        // Nothing can be zoomed until fit has produced a rectangle, which needs both a bitmap and
        // a laid-out view.
        if (baseDst.isEmpty()) return;
        float old = viewScale;
        // The product is clamped to 1..6; for example old 5 and factor 1.5 give 7.5, which becomes
        // 6.
        float next = Math.max(1f, Math.min(6f, old * factor));
        // When clamping leaves the scale unchanged, return without moving the view or notifying
        // the listener.
        if (Math.abs(next - old) < 0.0001f) return;
        // The focus point is turned into unscaled content coordinates relative to the zoomed
        // center, and the new pan keeps that content point under the finger. Example: center 500,
        // viewTx 0, old 1, fx 600 gives 100; with next 2, viewTx becomes 600 - 500 - 200 = -100,
        // so the point stays at 600.
        float focusContentX = (fx - (baseDst.centerX() + viewTx)) / old;
        float focusContentY = (fy - (baseDst.centerY() + viewTy)) / old;
        viewScale = next;
        viewTx = fx - baseDst.centerX() - focusContentX * next;
        viewTy = fy - baseDst.centerY() - focusContentY * next;
        // applyView may clamp the pan just computed, so near the image edges the focus point can
        // drift.
        applyView();
        notifyZoom();
        invalidate();
    }

    /** パンする ( viewScale>1 の時だけ動く。はみ出しは applyView が clamp する ) */
    public void panBy(float dx, float dy) {
        // At scale 1 the fitted image never exceeds the view, so applyView would clamp any pan
        // back to zero anyway.
        if (viewScale <= 1f) return;
        viewTx += dx;
        viewTy += dy;
        applyView();
        invalidate();
    }

    public void resetView() {
        viewScale = 1f; viewTx = 0f; viewTy = 0f;
        applyView(); notifyZoom(); invalidate();
    }

    public float getViewScale() { return viewScale; }

    /** ブラシの押指オフセットを dp 指定する */
    public void setCursorOffsetDp(float dp) { cursorOffsetY = Math.max(0f, dp) * density; invalidate(); }

    private void notifyZoom() { if (listener != null) listener.onViewZoomChanged(viewScale); }

    /**
     * Sizes below 1 become 1. The view is not redrawn here.
     */
    public void setGeometry(RectF rectInBitmap, int sourceW, int sourceH) {
        imageRect.set(rectInBitmap);
        srcW = Math.max(1, sourceW);
        srcH = Math.max(1, sourceH);
    }

    public void setListener(Listener l) { this.listener = l; }
    private Listener listener;

    public void setBrushMode(boolean on) { brushMode = on; invalidate(); }

    /** レイヤーを拡縮回転する 2 本指ジェスチャーモード。
     *  モード中は 1 本指ドラッグでレイヤーを動かし、2 本指で拡縮と回転ができる */
    public void setLayerGestureMode(boolean on) { layerGesture = on; prevDist = 0; }

    /** 描画矩形 ( View 座標 ) を返す */
    public RectF displayedRect() {
        // Computes the layout on demand if it has not run yet, and returns a new RectF so callers
        // cannot alter dst.
        if (dst.isEmpty()) fit();
        return new RectF(dst);
    }
    public void setErase(boolean e) { erase = e; }
    public void setBrushRadius(float r) { brushRadius = Math.max(1f, r); invalidate(); }

    /**
     * The smaller of the two ratios makes the whole bitmap fit, centered. Example: a 1080x1920
     * view and a 4000x3000 bitmap give s = 0.27 and a 1080x810 rectangle starting 555 px from the
     * top.
     */
    private void fit() {
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) { baseDst.setEmpty(); dst.setEmpty(); return; }
        float s = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * s;
        float h = bitmap.getHeight() * s;
        baseDst.set((getWidth() - w) / 2f, (getHeight() - h) / 2f,
                (getWidth() + w) / 2f, (getHeight() + h) / 2f);
        // Re-applies the current zoom and pan to the new base rectangle, clamping the pan to the
        // new size.
        applyView();
    }

    /** viewScale/pan を baseDst に適用し、実描画矩形 dst を更新する。
     *  pan は画像がビュー外に出ないよう clamp する ( ズーム>1 の時のみ実質的に動く ) */
    private void applyView() {
        if (baseDst.isEmpty()) { dst.setEmpty(); return; }
        float w = baseDst.width() * viewScale;
        float h = baseDst.height() * viewScale;
        // The pan limit is half of the scaled image's overflow beyond the view. Example: a
        // 1080-wide base in a 1080-wide view at scale 2 gives w 2160 and a limit of 540 px each
        // way; an axis that still fits gets limit 0.
        float maxPx = Math.max(0f, (w - getWidth()) / 2f);
        float maxPy = Math.max(0f, (h - getHeight()) / 2f);
        viewTx = Math.max(-maxPx, Math.min(maxPx, viewTx));
        viewTy = Math.max(-maxPy, Math.min(maxPy, viewTy));
        float cx = baseDst.centerX() + viewTx;
        float cy = baseDst.centerY() + viewTy;
        dst.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fit();
    }

    @Override protected void onDraw(Canvas c) {
        c.drawColor(this.backdrop);
        if (bitmap != null && !bitmap.isRecycled()) {
            // Lays out lazily when the bitmap arrived before the view had a size.
            if (dst.isEmpty()) fit();
            c.drawBitmap(bitmap, null, dst, paint);
            if (brushMode && touchX >= 0 && !imageRect.isEmpty()) {
                // brushRadius is in source pixels, so it is scaled by screen pixels per bitmap
                // pixel and bitmap pixels per source pixel. Example: dst 1080 wide over a 2160-px
                // bitmap (0.5) and imageRect 2160 wide over srcW 4320 (0.5) give 0.25, so radius
                // 46 draws as 11.5 px.
                float uiScale = (dst.width()/bitmap.getWidth()) * (imageRect.width()/srcW);
                // カーソルは押指から少し上へ出し、押指自体では隠れないようにする
                float drawY = Math.max(0, Math.min(getHeight(), touchY - cursorOffsetY));
                // With an offset, a line links the finger to the raised circle; the circle is
                // where brush dabs are applied.
                if (cursorOffsetY > 0f) c.drawLine(touchX, touchY, touchX, drawY, cursor);
                c.drawCircle(touchX, drawY, brushRadius * uiScale, cursor);
            }
        }
    }

    /**
     * Maps view coordinates through dst into bitmap pixels, then through imageRect into source
     * space. Example: dst at 0 with width 1080 over a 2160-px bitmap turns x 540 into 1080;
     * imageRect 0..2160 with srcW 4320 turns that into 2160. Points outside the image are not
     * clamped.
     */
    private float[] toSource(float x,float y){
        float bx=(x-dst.left)/dst.width()*bitmap.getWidth();
        float by=(y-dst.top)/dst.height()*bitmap.getHeight();
        return new float[]{(bx-imageRect.left)/imageRect.width()*srcW,(by-imageRect.top)/imageRect.height()*srcH};
    }

    // 2 本指ズーム/パンの前回値
    private float pinchPrevDist, pinchPrevMidX, pinchPrevMidY;
    /**
     * True from a second pointer going down until the pinch drops to one pointer; while set, every
     * event is consumed by the pinch branch.
     */
    private boolean viewPinching;

    /**
     * Only pointer indices 0 and 1 are used; any further fingers are ignored.
     */
    private static float pointerDist(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }
    private static float pointerMidX(MotionEvent e) { return (e.getX(0) + e.getX(1)) / 2f; }
    private static float pointerMidY(MotionEvent e) { return (e.getY(0) + e.getY(1)) / 2f; }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Returning false refuses the gesture, so the view does not receive its later events.
        if (bitmap == null || imageRect.isEmpty()) return false;
        // Layer mode takes over the whole event stream before any brush, pinch or drag logic.
        if (layerGesture && !brushMode && listener != null) return handleLayerGesture(e);
        int a = e.getActionMasked();
        // 2 本目が来たらブラシのストロークを中断して 2 本指ズーム/パンへ切り替える
        if (a == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() >= 2) {
            // The stroke is ended before the pinch begins, so the listener never sees zoom while a
            // stroke is open.
            if (strokeActive) { strokeActive = false; if (listener != null) listener.onStrokeEnd(); }
            // suppressUntilUp is set now so that it is still in force after the pinch ends.
            tracking = false; viewPinching = true; suppressUntilUp = true;
            pinchPrevDist = pointerDist(e); pinchPrevMidX = pointerMidX(e); pinchPrevMidY = pointerMidY(e);
            touchX = -1; touchY = -1; invalidate(); return true;
        }
        if (viewPinching) {
            if (a == MotionEvent.ACTION_MOVE) {
                float d = pointerDist(e), mx = pointerMidX(e), my = pointerMidY(e);
                // Zoom is skipped while the previous distance is 1 px or less, which avoids
                // dividing by a near-zero distance when the fingers touch.
                if (pinchPrevDist > 1f) zoomBy(d / pinchPrevDist, mx, my);
                // Zoom follows the distance ratio and pan follows the midpoint's movement, both
                // applied on every move.
                panBy(mx - pinchPrevMidX, my - pinchPrevMidY);
                pinchPrevDist = d; pinchPrevMidX = mx; pinchPrevMidY = my;
            } else if (a == MotionEvent.ACTION_POINTER_UP && e.getPointerCount() > 2) {
                // POINTER_UP with more than two pointers still leaves at least two. The lifting
                // finger is still in this event, so the baseline is read from the two fingers that
                // will be indices 0 and 1 on the next move, to avoid a jump.
                int up = e.getActionIndex(), i0 = up == 0 ? 1 : 0, i1 = up <= 1 ? 2 : 1;
                pinchPrevDist = (float) Math.hypot(e.getX(i0) - e.getX(i1), e.getY(i0) - e.getY(i1));
                pinchPrevMidX = (e.getX(i0) + e.getX(i1)) / 2f; pinchPrevMidY = (e.getY(i0) + e.getY(i1)) / 2f;
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP) {
                // Dropping to one finger ends the pinch; suppressUntilUp remains set and blocks
                // that finger.
                viewPinching = false; touchX = -1; touchY = -1;
            } else if (a == MotionEvent.ACTION_CANCEL) { viewPinching = false; suppressUntilUp = false; }
            return true;
        }
        // 2 本指を離した後、全指が上がるまではブラシを誘発させない
        if (suppressUntilUp) {
            // Only the final UP or a CANCEL clears it.
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) suppressUntilUp = false;
            return true;
        }
        float x = e.getX(), y = e.getY();
        switch (a) {
            case MotionEvent.ACTION_DOWN:
                // lastX and lastY hold the raw finger position; the cursor offset is applied only
                // when brush points are computed.
                tracking = true; lastX = x; lastY = y;
                if (brushMode && listener != null) {
                    listener.onStrokeStart(); strokeActive = true;
                    // The first dab goes at the raised point, clamped to the view height, matching
                    // where the cursor circle is drawn.
                    float oy = Math.max(0, Math.min(getHeight(), y - cursorOffsetY));
                    float[] p = toSource(x, oy);
                    listener.onBrush(p[0], p[1], brushRadius, erase);
                    // Stops a parent, such as a scrolling container, from taking over the stroke.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                touchX = x; touchY = y; invalidate(); return true;
            case MotionEvent.ACTION_MOVE:
                if (brushMode && listener != null) {
                    float dx = x - lastX, dy = y - lastY;
                    // Spacing is 40% of the radius with a floor of 2. Example: radius 46 gives
                    // 18.4, so a 100-px move makes 5 steps at 20, 40, 60, 80 and 100% of the
                    // segment; step 0 is skipped because the previous event already painted it.
                    float spacing = Math.max(2f, brushRadius * 0.4f);
                    int steps = Math.max(1, (int) (Math.hypot(dx, dy) / spacing));
                    for (int i = 1; i <= steps; i++) {
                        float ix = lastX + dx * i / steps;
                        float iy = Math.max(0, Math.min(getHeight(), lastY + dy * i / steps - cursorOffsetY));
                        float[] p = toSource(ix, iy);
                        listener.onBrush(p[0], p[1], brushRadius, erase);
                    }
                    lastX = x; lastY = y;
                } else if (tracking && viewScale > 1f) {
                    panBy(x - lastX, y - lastY);
                    lastX = x; lastY = y;
                } else if (tracking && listener != null) {
                    // Deltas are normalized by the displayed size; a 54-px move across a 1080-wide
                    // dst gives 0.05.
                    listener.onMove((x - lastX) / dst.width(), (y - lastY) / dst.height());
                    lastX = x; lastY = y;
                }
                touchX = x; touchY = y; invalidate(); return true;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (strokeActive) { strokeActive = false; if (listener != null) listener.onStrokeEnd(); }
                touchX = -1; touchY = -1; invalidate(); return true;
            // Actions not listed, such as POINTER_UP outside a pinch, fall back to View's default
            // handling.
            default: return super.onTouchEvent(e);
        }
    }

    // 拡縮回転の 2 本指ジェスチャーの前回値
    private float prevDist, prevAngle, gx = -1f, gy = -1f;

    /** 拡縮回転の 2 本指ジェスチャー。1 本指ドラッグで layer 移動、2 本指でピンチ/ツイスト */
    private boolean handleLayerGesture(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // gx and gy anchor one-finger drags; prevDist 0 means no two-finger baseline yet.
                gx = e.getX(); gy = e.getY(); prevDist = 0;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (e.getPointerCount() >= 2) {
                    float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
                    prevDist = (float) Math.hypot(dx, dy);
                    // Angle in degrees of the vector from pointer 1 to pointer 0, from atan2.
                    prevAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2) {
                    float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
                    float d = (float) Math.hypot(dx, dy);
                    float ang = (float) Math.toDegrees(Math.atan2(dy, dx));
                    // The first move without a baseline only records one.
                    if (prevDist > 0) {
                        float scale = d / prevDist;
                        // The difference is wrapped into -180..180 so crossing the atan2 seam
                        // gives a small step; a previous angle of 170 and a new one of -175 give
                        // -345, which wraps to 15.
                        float rot = ang - prevAngle;
                        while (rot > 180) rot -= 360;
                        while (rot < -180) rot += 360;
                        // Both values are relative to the previous move, so the listener gets
                        // incremental steps that compound.
                        listener.onLayerTransform(scale, rot);
                    }
                    prevDist = d; prevAngle = ang;
                } else {
                    float x = e.getX(), y = e.getY();
                    // The floor of 1 prevents division by zero when dst is empty.
                    float w = Math.max(1f, dst.width()), h = Math.max(1f, dst.height());
                    listener.onLayerDrag((x - gx) / w, (y - gy) / h);
                    gx = x; gy = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                prevDist = 0;
                // Ends the gesture on the last finger up or on cancel, after the two-finger
                // baseline has been cleared.
                listener.onLayerGestureEnd();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (e.getPointerCount() >= 2) {
                    // The pointer that is not lifting becomes the new drag anchor, so the
                    // remaining finger continues without a jump.
                    int idx = e.getActionIndex() == 0 ? 1 : 0;
                    gx = e.getX(idx); gy = e.getY(idx);
                }
                // A later second finger will then start a fresh scale and rotation baseline.
                prevDist = 0;
                return true;
        }
        return true;
    }
}
