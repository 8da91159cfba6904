/*
 * Text sticker: it measures its lines with a centred TextPaint to give StickerView the content
 * size, then draws an optional background bitmap stretched to that box and the lines from top to
 * bottom inside it. The size depends on the text, the font and the text size, so changing any of
 * them changes the frame and the hit area straight away, around the same centre. Touches go
 * through StickerView first, and only the ones it takes are fed to a gesture detector, which
 * reports a double tap on the text as an edit. Listener calls have no null check, so the listener
 * must be set before any touch.
 */
package app.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A text sticker with the same move, scale, rotate and delete handling as ImageStickerView. The
 * text is drawn centred, one line per "\n", over the background image. A double tap on the text
 * asks the listener to edit it.
 */
public class TextStickerView extends StickerView {
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestureDetector;
    private final float padding;
    // Width of the frame while the text is empty.
    private final float emptyWidth;
    private Bitmap background;
    private String text = "";
    private TextStickerListener listener;
    // Read by StickerOverlay so the font list starts on the sticker's font. Null is the default.
    Typeface typeface;
    // 0 means no colour was chosen yet, which draws white.
    int color;

    public TextStickerView(Context context, int color, long unused) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        padding = 8 * density;
        emptyWidth = 120 * density;
        // 28 sp is converted to pixels once, here, and the size is not recomputed later.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28,
                context.getResources().getDisplayMetrics()));
        // Centre alignment makes x = 0 in drawText the middle of each line, which matches content
        // centred on the origin.
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The dark shadow keeps light text readable over a bright photo.
        textPaint.setShadowLayer(3 * density, density, density, 0xAA000000);
        setColor(color);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap off the text is consumed but does not ask for an edit.
                if (isInContent(e.getX(), e.getY())) {
                    listener.onEdit(TextStickerView.this);
                }
                return true;
            }
        });
    }

    public void setImageResource(int resId) {
        background = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setText(String text) {
        // Null becomes empty text, which hides the sticker and stops it from taking touches.
        this.text = text == null ? "" : text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setTextWithColor(String text, int color) {
        // The colour is set first and the text second, so the single invalidate from setText
        // redraws both changes.
        setColor(color);
        setText(text);
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        // A null typeface puts the paint back to the default font.
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setOperationListener(TextStickerListener listener) {
        this.listener = listener;
    }

    private void setColor(int color) {
        this.color = color;
        textPaint.setColor(color == 0 ? Color.WHITE : color);
    }

    private String[] getLines() {
        // A limit of -1 keeps trailing empty strings, so "a\n" gives two lines, and a trailing
        // newline adds one more line of height.
        return text.split("\n", -1);
    }

    @Override
    protected float getContentWidth() {
        if (text.isEmpty()) {
            return emptyWidth;
        }
        float max = 0;
        for (String line : getLines()) {
            max = Math.max(max, textPaint.measureText(line));
        }
        return max + 2 * padding;
    }

    @Override
    protected float getContentHeight() {
        int lines = text.isEmpty() ? 1 : getLines().length;
        // Each line takes one font spacing: two lines at a spacing of 100 with 24 px padding give
        // 200 + 48 = 248.
        return lines * textPaint.getFontSpacing() + 2 * padding;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (text.isEmpty()) {
            return;
        }
        float w = getContentWidth();
        float h = getContentHeight();
        if (background != null) {
            // A null source rectangle draws the whole bitmap, stretched to the text box whatever
            // its aspect ratio.
            canvas.drawBitmap(background, null, new RectF(-w / 2, -h / 2, w / 2, h / 2), bitmapPaint);
        }
        // ascent is negative, so subtracting it places the first baseline one ascent below the top
        // padding. Each following line sits one font spacing lower.
        float y = -h / 2 + padding - textPaint.ascent();
        for (String line : getLines()) {
            canvas.drawText(line, 0, y, textPaint);
            y += textPaint.getFontSpacing();
        }
    }

    @Override
    protected boolean isInContent(float x, float y) {
        // Empty text shows nothing, so it must not catch touches meant for what lies below.
        return !text.isEmpty() && super.isInContent(x, y);
    }

    @Override
    protected float getInitialScale(int viewWidth, int viewHeight) {
        // The text starts at its natural pixel size.
        return 1;
    }

    @Override
    protected void notifyDelete() {
        listener.onDelete();
    }

    @Override
    protected void notifySelected() {
        listener.onSelected(this);
        listener.onBringToFront(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class runs first, so any mode and matrix changes happen before the double tap
        // is checked.
        boolean handled = super.onTouchEvent(event);
        // Only events this sticker took reach the double tap detector.
        if (handled) {
            gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    public interface TextStickerListener {
        void onDelete();

        void onBringToFront(TextStickerView v);

        void onEdit(TextStickerView v);

        void onSelected(TextStickerView v);
    }
}
