// Stand-in for uCrop, written for this app with only the members the app calls.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the source image under a fixed-ratio crop frame. Tab 0 pinches to scale, tab 1 turns with
 * two fingers to rotate; one finger always moves. cropAndSaveImage works synchronously.
 */
public class UCropFragment extends Fragment {
    public static final int MAX_PREVIEW_SIZE = 2048;

    public UCropFragmentCallback callback;
    public CropView cropView;
    public int gestures = 0;
    // Size of the full-resolution source, read from its bounds.
    public int srcWidth;
    public int srcHeight;

    public static class UCropResult {
        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent resultData) {
            mResultCode = resultCode;
            mResultData = resultData;
        }
    }

    public static UCropFragment newInstance(Bundle args) {
        UCropFragment fragment = new UCropFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the callback, this stub leaves callback null, so loading
        // and crop results go nowhere. Real uCrop throws a ClassCastException in that case.
        if (context instanceof UCropFragmentCallback) {
            callback = (UCropFragmentCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cropView = new CropView(requireContext());
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(bounds);
            srcWidth = bounds.outWidth;
            srcHeight = bounds.outHeight;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            while (Math.max(srcWidth, srcHeight) / opts.inSampleSize > MAX_PREVIEW_SIZE) {
                opts.inSampleSize *= 2;
            }
            cropView.bitmap = decode(opts);
        } catch (Exception | OutOfMemoryError e) {
            // Real uCrop reports a load failure through onCropFinish with an error result. This
            // stub reports nothing until cropAndSaveImage fails on the missing bitmap.
            cropView.bitmap = null; // an empty frame is shown
        }
        return cropView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cropView = null;
    }

    public void setAllowedGestures(int tab) {
        gestures = tab;
    }

    public void cropAndSaveImage() {
        if (callback != null) callback.loadingProgress(true);
        UCropResult result;
        try {
            Uri output = crop();
            // This stub puts in only the output Uri. Real uCrop also adds the crop aspect ratio,
            // the output image size and the offset extras.
            result = new UCropResult(Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception | OutOfMemoryError e) {
            result = new UCropResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        if (callback != null) {
            callback.loadingProgress(false);
            callback.onCropFinish(result);
        }
    }

    /** Cuts the framed part from the source at full resolution and writes it to the output file. */
    public Uri crop() throws IOException {
        Bundle args = getArguments();
        Uri output = args.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        CropView view = cropView;
        if (view == null || view.bitmap == null) throw new IOException("Cannot read the source image");
        RectF frame = view.frame;
        if (frame.isEmpty()) throw new IOException("The crop frame has not been laid out");

        // View pixels per source pixel, the same along both axes whatever the rotation.
        float[] v = new float[9];
        view.matrix.getValues(v);
        float scale = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]) * view.bitmap.getWidth() / srcWidth;
        float w = frame.width() / scale;
        float h = frame.height() / scale;
        int maxW = args.getInt(UCrop.EXTRA_MAX_SIZE_X);
        int maxH = args.getInt(UCrop.EXTRA_MAX_SIZE_Y);
        float k = maxW > 0 && maxH > 0 ? Math.min(1f, Math.min(maxW / w, maxH / h)) : 1f;
        int outW = Math.max(1, Math.round(w * k));
        int outH = Math.max(1, Math.round(h * k));

        // Sample down only while the decoded source still has at least the output's resolution.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (opts.inSampleSize * 2 * k <= 1f) opts.inSampleSize *= 2;
        Bitmap src = decode(opts);
        if (src == null) throw new IOException("Cannot decode " + args.getParcelable(UCrop.EXTRA_INPUT_URI));

        Matrix m = new Matrix(view.matrix);
        m.preScale(view.bitmap.getWidth() / (float) src.getWidth(), view.bitmap.getHeight() / (float) src.getHeight());
        m.postTranslate(-frame.left, -frame.top);
        m.postScale(outW / frame.width(), outH / frame.height());
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        src.recycle();

        String format = args.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME, Bitmap.CompressFormat.JPEG.name());
        int quality = args.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);
        FileOutputStream os = new FileOutputStream(output.getPath());
        try {
            if (!out.compress(Bitmap.CompressFormat.valueOf(format), quality, os)) {
                throw new IOException("Cannot write " + output);
            }
        } finally {
            os.close();
            out.recycle();
        }
        return output;
    }

    public Bitmap decode(BitmapFactory.Options opts) throws IOException {
        Uri input = getArguments().getParcelable(UCrop.EXTRA_INPUT_URI);
        InputStream in = "file".equals(input.getScheme())
                ? new FileInputStream(input.getPath())
                : requireContext().getContentResolver().openInputStream(input);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    /** The image under the darkened surround and the outlined crop frame. */
    public class CropView extends View {
        public Bitmap bitmap;
        public Matrix matrix = new Matrix(); // bitmap -> view
        public RectF frame = new RectF();
        public Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        public Paint dimPaint = new Paint();
        public Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Last touch state: pointer ids, centre, finger distance and angle.
        public int lastKey = -1;
        public float lastX, lastY, lastDist, lastAngle;

        public CropView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            dimPaint.setColor(0xAA000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            Bundle args = getArguments();
            float ax = args.getFloat(UCrop.EXTRA_ASPECT_RATIO_X);
            float ay = args.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y);
            float ratio = ax > 0 && ay > 0 ? ax / ay
                    : bitmap != null ? bitmap.getWidth() / (float) bitmap.getHeight() : 1f;
            float margin = 16 * getResources().getDisplayMetrics().density;
            float aw = Math.max(1, w - 2 * margin);
            float ah = Math.max(1, h - 2 * margin);
            float fw = aw / ah > ratio ? ah * ratio : aw;
            float fh = fw / ratio;
            frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
            // The image starts centred and just covering the frame.
            matrix.reset();
            if (bitmap != null) {
                float s = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
                matrix.setScale(s, s);
                matrix.postTranslate(frame.centerX() - bitmap.getWidth() * s / 2, frame.centerY() - bitmap.getHeight() * s / 2);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap != null) canvas.drawBitmap(bitmap, matrix, imagePaint);
            int w = getWidth();
            int h = getHeight();
            canvas.drawRect(0, 0, w, frame.top, dimPaint);
            canvas.drawRect(0, frame.bottom, w, h, dimPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
            canvas.drawRect(frame.right, frame.top, w, frame.bottom, dimPaint);
            canvas.drawRect(frame, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                lastKey = -1;
                return true;
            }
            // The first one or two pointers that stay down.
            int lifted = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
            int a = -1, b = -1;
            for (int i = 0; i < e.getPointerCount(); i++) {
                if (i == lifted) continue;
                if (a < 0) a = i;
                else if (b < 0) b = i;
            }
            if (a < 0) return true;
            float x = e.getX(a), y = e.getY(a), dist = 0, angle = 0;
            int key = e.getPointerId(a) * 1000;
            if (b >= 0) {
                float dx = e.getX(b) - x, dy = e.getY(b) - y;
                dist = (float) Math.hypot(dx, dy);
                angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                x += dx / 2;
                y += dy / 2;
                key += e.getPointerId(b) + 1;
            }
            // Only a move with the same pointers changes the image; anything else sets a new start.
            if (action == MotionEvent.ACTION_MOVE && key == lastKey && bitmap != null) {
                matrix.postTranslate(x - lastX, y - lastY);
                // This stub rotates on tab 1 and scales on every other tab. With real uCrop's
                // default allowed gestures (scale, rotate, all), tab 2 allows both scaling and
                // rotating.
                if (b >= 0 && gestures == 1) {
                    matrix.postRotate(angle - lastAngle, x, y);
                } else if (b >= 0 && lastDist > 0 && dist > 0) {
                    matrix.postScale(dist / lastDist, dist / lastDist, x, y);
                }
                invalidate();
            }
            lastKey = key;
            lastX = x;
            lastY = y;
            lastDist = dist;
            lastAngle = angle;
            return true;
        }
    }
}
