/*
 * Shows the current album's images in a RecyclerView grid and keeps no list of its own. On every
 * call it looks up both the count and each item in MyApplication by the current label. After the
 * label changes, calling notifyDataSetChanged here makes the grid show the new album. A tap passes
 * the tapped ImageItem to the optional listener.
 */
package app.charger.core.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.customads.MyApplication;

import app.model.ImageItem;

/**
 * The grid of the current album's images. The album is read on every bind, so
 * notifyDataSetChanged after a label change shows the new album.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    public Context context;
    public MyApplication app;
    public ImageButton doneButton;
    public OnItemClickListener<ImageItem> clickListener;

    public ImageAdapter(Context context, ImageButton doneButton) {
        this.context = context;
        this.doneButton = doneButton;
        app = MyApplication.getInstance();
    }

    public void setOnItemClickListener(OnItemClickListener<ImageItem> clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.rowlayout_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        // The item comes from the same label lookup as getItemCount, so the two agree only when
        // the label changes together with a notify.
        ImageItem item = app.getImagesForBucket(app.getLabel()).get(position);
        Glide.with(context).load(item.imagePath).into(holder.image);
        // The lambda captures the item from this bind, so a tap reports the image the row showed,
        // not the result of a later lookup.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(v, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // RecyclerView calls this on every layout pass, so the count always reflects the current
        // label's bucket.
        return app.getImagesForBucket(app.getLabel()).size();
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivGalleryImage);
        }
    }
}
