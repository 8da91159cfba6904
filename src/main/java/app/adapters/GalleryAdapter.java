package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.activity.CreationViewerActivity;
import com.torvenia.chargingshowanimation.activity.MyCreationActivity;

import java.util.ArrayList;

/**
 * Grid of saved images with a multi-select mode. The selection lives in the static
 * MyCreationActivity.selectedPositions, which the activity and every row share.
 */
@SuppressLint({"NewApi", "InflateParams"})
@SuppressWarnings("deprecation")
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    public Context context;
    public ArrayList<String> imagePaths = new ArrayList<>();

    public GalleryAdapter(Context context, ArrayList<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
        this.setHasStableIds(true); // Enable stable IDs
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when items before it are removed.
        return position; // Use position as ID to ensure uniqueness
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Every listener below captures this position. notifyDataSetChanged rebinds all rows, so
        // the captured value follows the current list.
        String path = imagePaths.get(position);

        // Use Glide to load the image from its path
        Glide.with(context)
                .load(path)
                .into(holder.previewImage);

        // Show or hide the select button based on selection state
        holder.selectButton.setVisibility(MyCreationActivity.selectedPositions.contains(position) ? View.VISIBLE : View.GONE);

        // Adding has no duplicate check. The select button's loop removes every copy of a
        // position.
        holder.previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no items are selected, perform default action (like opening image)
                if (MyCreationActivity.selectedPositions.size() == 0) {
                    // Open CreationViewerActivity for the tapped image
                    Intent intent = new Intent(context, CreationViewerActivity.class);
                    // Extras for CreationViewerActivity: the path, its index in this list, and
                    // isFromMain set to false for this entry point.
                    intent.putExtra("img_path", imagePaths.get(position));
                    intent.putExtra("id", position);
                    intent.putExtra("isFromMain", false);
                    v.getContext().startActivity(intent);

                    ((MyCreationActivity) context).finish();
                    Log.i("PATH", "Path open my creation :: " + imagePaths.get(position));
                } else {
                    // Show the select button and add the position to selected list
                    holder.selectButton.setVisibility(View.VISIBLE);
                    MyCreationActivity.selectedPositions.add(position);
                }
            }
        });

        // Set up the select button functionality
        holder.selectButton.setOnClickListener(v -> {
            // Hide the select button and remove this position from selected list
            holder.selectButton.setVisibility(View.GONE);
            // Tap and long press can both add the same position, so every copy is removed.
            // remove(i) takes an int, so it removes by index. i-- re-checks the element that
            // shifted into slot i.
            for(int i=0; i<MyCreationActivity.selectedPositions.size();i++){
                if(position==MyCreationActivity.selectedPositions.get(i)){
                    MyCreationActivity.selectedPositions.remove(i);
                    i--;
                }
            }
            // Rebinds every row so each select button matches the updated list.
            notifyDataSetChanged();

            // Exit selection mode if no items are selected
            if (MyCreationActivity.selectedPositions.size() == 0) {
                ((MyCreationActivity) context).exitSelectionMode();
            }
        });

        // Handle long click on the image to enter selection mode
        holder.previewImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Add position to selected list and show the select button
                MyCreationActivity.selectedPositions.add(position);
                holder.selectButton.setVisibility(View.VISIBLE);
                ((MyCreationActivity) context).enterSelectionMode(position);
                // Returning true consumes the long press, so no click is delivered for it.
                return true;
            }
        });
    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.open_gallery_adapter, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {
        public ImageView previewImage;
        public ImageButton selectButton;

        public GalleryViewHolder(@NonNull View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.gallery_image_preview_item);
            selectButton = itemView.findViewById(R.id.imgbtn_select);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only reused for the same position.
        return position;
    }

}
