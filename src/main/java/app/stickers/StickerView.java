/*
 * Base view for stickers. Subclasses supply the content's size, its drawing, the initial scale and
 * the listener calls; this class owns the one matrix that places the content. The matrix gets the
 * initial scale and a move to the view centre at the first non-zero size, and touches change it
 * after that. A drag translates the content, the bottom-right handle scales and rotates it about
 * its centre, and the top-left handle asks for deletion. Corners, centre and hit tests all come
 * from mapping content coordinates through the matrix, so the frame, the handles and the touch
 * areas follow the drawn content.
 */
package app.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the image and text stickers. Each sticker view covers the whole photo and draws its
 * content through its own matrix. The content is laid out around (0, 0), so the matrix maps the
 * content centre to the sticker's centre on screen. In edit mode a frame, a delete handle
 * (top-left) and a scale/rotate handle (bottom-right) are drawn on top.
 */
public abstract class StickerView extends View {
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ROTATE_SCALE = 2;

    /**
     * Maps content coordinates to the screen. It is set once at first positioning, and after that
     * gestures only add to it.
     */
    private final Matrix matrix = new Matrix();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    /**
     * Starts true, so a new sticker shows its frame and handles, and the handles take touches
     * until setInEdit(false) is called.
     */
    private boolean inEdit = true;
    // False until the view has a size and the content has been centred.
    private boolean positioned = false;
    private int mode = MODE_NONE;
    /**
     * The previous finger position in drag mode. Each move applies only the change since the last
     * event.
     */
    private float lastX, lastY;
    /**
     * The finger's distance from the content centre (in pixels) and its angle around it (in
     * degrees) at the last rotate/scale step.
     */
    private float lastDistance, lastAngle;

    public StickerView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 12 dp, which is 36 px at density 3.
        handleRadius = 12 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.WHITE);
        deletePaint.setColor(Color.RED);
        scalePaint.setColor(Color.BLUE);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setStrokeWidth(2 * density);
        iconPaint.setStyle(Paint.Style.STROKE);
    }

    /** Width of the content before the matrix. */
    protected abstract float getContentWidth();

    /** Height of the content before the matrix. */
    protected abstract float getContentHeight();

    /** Draws the content centred on (0, 0); the matrix is already applied. */
    protected abstract void drawContent(Canvas canvas);

    /** Scale the content starts with once the view size is known. */
    protected abstract float getInitialScale(int viewWidth, int viewHeight);

    /**
     * Called on a touch down on the delete handle. Removing the view is up to the subclass's
     * listener.
     */
    protected abstract void notifyDelete();

    /** Tells the listener the sticker was selected and brought to the front. */
    protected abstract void notifySelected();

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs only once, so later size changes keep where the user placed the sticker. A zero
        // size is skipped, so getInitialScale never receives one.
        if (!positioned && w > 0 && h > 0) {
            float scale = getInitialScale(w, h);
            // The scale is applied about the origin first and the move comes after, so content
            // point (0, 0) lands at (w/2, h/2). In a 1080x1920 view that is (540, 960).
            matrix.setScale(scale, scale);
            matrix.postTranslate(w / 2f, h / 2f);
            positioned = true;
        }
    }

    /** The four content corners on screen: top-left, top-right, bottom-right, bottom-left. */
    private float[] getCorners() {
        float hw = getContentWidth() / 2;
        float hh = getContentHeight() / 2;
        // The corners lie around the origin because the content is laid out centred on (0, 0).
        float[] pts = {-hw, -hh, hw, -hh, hw, hh, -hw, hh};
        matrix.mapPoints(pts);
        return pts;
    }

    private float[] getCenter() {
        float[] pts = {0, 0};
        matrix.mapPoints(pts);
        return pts;
    }

    /** True when the screen point falls inside the transformed content. */
    protected boolean isInContent(float x, float y) {
        Matrix inverse = new Matrix();
        // A matrix with zero scale cannot be inverted, and in that case nothing counts as a hit.
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] pts = {x, y};
        inverse.mapPoints(pts);
        // The test is done in content space, so rotation is handled: the point is mapped back
        // before it is compared with the half sizes.
        return Math.abs(pts[0]) <= getContentWidth() / 2 && Math.abs(pts[1]) <= getContentHeight() / 2;
    }

    private boolean isOnHandle(float x, float y, float hx, float hy) {
        float dx = x - hx;
        float dy = y - hy;
        // A little extra room makes the handles easier to hit with a finger.
        float r = handleRadius * 1.5f;
        // Comparing squared distances avoids a square root. With handleRadius at 36 px, the hit
        // radius is 54 px.
        return dx * dx + dy * dy <= r * r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The canvas takes the matrix only for the content. After the restore the frame and
        // handles are drawn in screen coordinates, so their stroke and size do not scale with the
        // sticker.
        canvas.concat(matrix);
        drawContent(canvas);
        canvas.restore();

        if (!inEdit) {
            return;
        }
        float[] c = getCorners();
        Path path = new Path();
        path.moveTo(c[0], c[1]);
        path.lineTo(c[2], c[3]);
        path.lineTo(c[4], c[5]);
        path.lineTo(c[6], c[7]);
        path.close();
        canvas.drawPath(path, framePaint);

        // Delete handle with an "x".
        float d = handleRadius / 2.5f;
        // The delete handle sits on corner 0, the mapped top-left corner, so it moves and rotates
        // with the content.
        canvas.drawCircle(c[0], c[1], handleRadius, deletePaint);
        canvas.drawLine(c[0] - d, c[1] - d, c[0] + d, c[1] + d, iconPaint);
        canvas.drawLine(c[0] - d, c[1] + d, c[0] + d, c[1] - d, iconPaint);

        // Scale/rotate handle with a ring.
        canvas.drawCircle(c[4], c[5], handleRadius, scalePaint);
        canvas.drawCircle(c[4], c[5], handleRadius / 2.5f, iconPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = getCorners();
                // The delete handle is tested first, so where it overlaps the scale handle or the
                // content, deletion wins. Both handles work only in edit mode.
                if (inEdit && isOnHandle(x, y, c[0], c[1])) {
                    mode = MODE_NONE;
                    // The mode is cleared, so the remaining moves of this gesture do nothing.
                    notifyDelete();
                    return true;
                }
                if (inEdit && isOnHandle(x, y, c[4], c[5])) {
                    mode = MODE_ROTATE_SCALE;
                    float[] center = getCenter();
                    // Stores the starting distance and angle, so each move applies only the change
                    // relative to them.
                    lastDistance = distance(x, y, center);
                    lastAngle = angle(x, y, center);
                    return true;
                }
                // A touch on the content counts even outside edit mode, so a sticker can always be
                // dragged and selected.
                if (isInContent(x, y)) {
                    mode = MODE_DRAG;
                    lastX = x;
                    lastY = y;
                    // View.bringToFront reorders this view within its parent, so it is drawn last
                    // and gets touches first.
                    bringToFront();
                    notifySelected();
                    invalidate();
                    return true;
                }
                // Not ours: the event goes on to the stickers below.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    invalidate();
                } else if (mode == MODE_ROTATE_SCALE) {
                    float[] center = getCenter();
                    float dist = distance(x, y, center);
                    float ang = angle(x, y, center);
                    // The handle must stay off the centre, or the sticker would shrink to nothing.
                    if (lastDistance > 0 && dist > handleRadius) {
                        // Example: if the finger moves from 100 px to 150 px from the centre, the
                        // ratio is 1.5. The scale is about the centre, so the centre stays in
                        // place.
                        float ratio = dist / lastDistance;
                        matrix.postScale(ratio, ratio, center[0], center[1]);
                        lastDistance = dist;
                    }
                    // Rotation is applied on every move, even when the scale step is skipped.
                    // atan2 gives angles from -180 to 180, so crossing that boundary gives a step
                    // of about 360 degrees, which leaves the sticker at the same orientation.
                    matrix.postRotate(ang - lastAngle, center[0], center[1]);
                    lastAngle = ang;
                    invalidate();
                }
                // Once this view has taken the down event, every move is consumed whatever the
                // mode.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                return true;
        }
        // Other actions, such as a second finger going down, are consumed but change nothing.
        return true;
    }

    private static float distance(float x, float y, float[] center) {
        float dx = x - center[0];
        float dy = y - center[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float angle(float x, float y, float[] center) {
        // Screen y grows downward, so positive angles turn clockwise on screen, which is the same
        // direction as postRotate.
        return (float) Math.toDegrees(Math.atan2(y - center[1], x - center[0]));
    }
}
