/*
 * Shows a list of animation sources in a RecyclerView, loading each entry as an animated GIF into
 * its row's preview image through Glide. The adapter keeps one selected index for the whole list.
 * Tapping a row's selection icon records that row's position and redraws every row, so only one
 * icon shows as selected.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.torvenia.chargingshowanimation.R;

import java.util.ArrayList;
import java.util.List;

public class AnimationAdapter extends RecyclerView.Adapter<AnimationAdapter.AnimationViewHolder> {
    public List<String> items = new ArrayList<>();
    /**
     * -1 means no row is selected, so no icon is marked until the first tap.
     */
    public int selectedPosition = -1;

    public AnimationAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull AnimationViewHolder holder, int position) {
        // Reset selected state
        // Holders are recycled, so the icon's selected state is set anew on every bind.
        holder.selectedIcon.setSelected(position == selectedPosition);

        // Load the animation as a GIF using Glide
        RequestBuilder<GifDrawable> gifRequest = Glide.with(holder.itemView.getContext()).asGif();
        // The string goes to Glide's load as is, so it can be any string source Glide accepts,
        // such as a file path or URL.
        gifRequest.load(items.get(position));
        gifRequest.into(holder.previewImage);

        holder.selectedIcon.setOnClickListener(v -> {
            selectedPosition = position;
            // A full refresh rebinds every visible row, which clears the icon of the previously
            // selected row as well as marking the new one.
            notifyDataSetChanged();
        });
    }

    @NonNull
    @Override
    public AnimationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlayout_animation, parent, false);
        return new AnimationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class AnimationViewHolder extends RecyclerView.ViewHolder {
        public ImageView previewImage;
        public ImageView selectedIcon;
        public AnimationViewHolder(@NonNull View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.ivAnim);
            selectedIcon = itemView.findViewById(R.id.ivSelectedAnim);

        }
    }
}
