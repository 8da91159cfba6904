/*
 * Image sticker: it gives StickerView a decoded bitmap as its content, drawn centred on the origin
 * so the base class matrix can place and transform it. The bitmap's size sets the frame and the
 * hit area, and its longer side sets the starting scale. Delete and select events from StickerView
 * are passed on to the listener. The listener is called without a null check, so it must be set
 * before the first touch.
 */
package app.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * An image sticker that can be moved, scaled, rotated and deleted over the photo.
 */
public class ImageStickerView extends StickerView {
    private Bitmap bitmap;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private ImageStickerListener listener;

    public ImageStickerView(Context context) {
        super(context);
    }

    public void setImageResource(int resId) {
        // Set this before the view is first laid out. The initial scale is taken only once, at the
        // first non-zero size, and if there is no bitmap at that point the scale is 1.
        bitmap = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setOperationListener(ImageStickerListener listener) {
        this.listener = listener;
    }

    @Override
    protected float getContentWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    @Override
    protected float getContentHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, bitmapPaint);
        }
    }

    @Override
    protected float getInitialScale(int viewWidth, int viewHeight) {
        if (bitmap == null) {
            return 1;
        }
        // The longer side starts at 40% of the shorter side of the view.
        float target = Math.min(viewWidth, viewHeight) * 0.4f;
        // Example: a 1000x500 bitmap in a 1080x1920 view gets 1080 × 0.4 / 1000 = 0.432, so its
        // long side starts at 432 px.
        return target / Math.max(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void notifyDelete() {
        listener.onDelete();
    }

    @Override
    protected void notifySelected() {
        listener.onSelected(this);
        // The listener hears about the selection before the request to bring the sticker to the
        // front.
        listener.onBringToFront(this);
    }

    public interface ImageStickerListener {
        void onDelete();

        void onBringToFront(ImageStickerView v);

        void onSelected(ImageStickerView v);
    }
}
