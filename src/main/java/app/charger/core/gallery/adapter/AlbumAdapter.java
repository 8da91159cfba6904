/*
 * Shows the device gallery's albums as a RecyclerView strip, one row per bucket id taken from
 * MyApplication's images-by-bucket map, with the first image and its folder name. The current
 * album is MyApplication's label, which ImageAdapter also reads. This adapter picks a default
 * label when it matches no bucket, highlights the row whose id equals the label, and on a tap sets
 * the label, rebinds every row and then calls the listener. The bucket list is taken once in the
 * constructor, and refreshAlbums rebinds against that list.
 */
package app.charger.core.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.customads.MyApplication;

import java.util.ArrayList;

import app.model.ImageItem;

/**
 * The album strip: each album shows its first image and its folder name. A tap makes it the
 * current album (MyApplication's label).
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    public Context context;
    public MyApplication app;
    /**
     * Bucket ids of the albums, in the order shown.
     */
    public ArrayList<String> bucketIds;
    /**
     * Optional. While it is null, a tap only changes the label and the highlight.
     */
    public OnItemClickListener<String> clickListener;

    public AlbumAdapter(Context context) {
        this.context = context;
        app = MyApplication.getInstance();
        // Copies the map's keys in the map's iteration order. Later changes to the map do not
        // reach this list.
        bucketIds = new ArrayList<>(app.getImagesByBucket().keySet());
        // The grid shows the current album, so one is chosen when none is.
        if (!bucketIds.contains(app.getLabel()) && bucketIds.size() > 0) {
            // When there are no albums at all, the label is left unchanged.
            app.setLabel(bucketIds.get(0));
        }
    }

    public void setOnItemClickListener(OnItemClickListener<String> clickListener) {
        this.clickListener = clickListener;
    }

    public void refreshAlbums() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(context).inflate(R.layout.rowlayout_album, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
        String bucketId = bucketIds.get(position);
        ArrayList<ImageItem> images = app.getImagesForBucket(bucketId);
        // When a bucket has no images, the row's name and picture are not set here.
        if (images.size() > 0) {
            holder.albumName.setText(images.get(0).folderName);
            Glide.with(context).load(images.get(0).imagePath).into(holder.albumImage);
        }
        // The selected state is worked out from the label on every bind, so the highlight follows
        // the label without storing a position.
        holder.itemView.setSelected(bucketId.equals(app.getLabel()));
        holder.itemView.setOnClickListener(v -> {
            app.setLabel(bucketId);
            // The label is set before this rebind, so every rebound row sees the new label: the
            // old album's highlight clears and the new one's shows.
            notifyDataSetChanged();
            // The listener runs after the label has already changed, so it can read the new
            // current album.
            if (clickListener != null) {
                clickListener.onItemClick(v, bucketId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return bucketIds.size();
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView albumImage;
        public TextView albumName;

        public AlbumViewHolder(@NonNull View itemView) {
            super(itemView);
            albumImage = itemView.findViewById(R.id.ivAlbumImage);
            albumName = itemView.findViewById(R.id.tvAlbumName);
        }
    }
}
