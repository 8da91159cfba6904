/*
 * Lists themes as Lottie previews and highlights the one that is chosen. Picking a row stores its
 * animation file and scale mode in static fields. It then applies them straight to the Lottie view
 * that EditImgActivity holds statically, so that view must exist before any tap. Row 0 starts out
 * selected.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.activity.EditImgActivity;

import app.models.ThemeItem;
import app.utils.AppPreferences;

import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

    public Activity activity;
    public ArrayList<ThemeItem> themeItems;
    /**
     * These are static so other code reading ThemeAdapter.currentAnimationFile sees the latest
     * pick. Both stay null until the first tap.
     */
    public static String currentAnimationFile;
    public static String currentScaleMode;

    /**
     * Starting at 0 means the first theme is highlighted, and has no click listener, before any
     * tap.
     */
    public int selectedPosition = 0;


    public ThemeAdapter(Activity activity, ArrayList<ThemeItem> themes){
        this.activity = activity;
        this.themeItems=themes;
        AppPreferences.init(activity);
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowlayout_theme, parent, false);
        return new ThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // Each preview loads the asset named after the theme plus ".json". For example, the name
        // "wave" loads "wave.json".
        holder.previewAnimation.setAnimation(themeItems.get(position).getAnimationName()+".json");

        // The selected row returns here, and its recycled holder drops the listener of the row it
        // showed before.
        if (selectedPosition == position) {
            holder.previewImage.setBackground(activity.getResources().getDrawable(R.drawable.highlight));
            holder.previewImage.setOnClickListener(null);
            return;
        }
        holder.previewImage.setBackground(null);

        holder.previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                // The refresh rebinds the previously highlighted row, which clears its background
                // and gives it a click listener again.
                notifyDataSetChanged();

                currentAnimationFile = themeItems.get(position).getAnimationName()+".json";
                currentScaleMode =themeItems.get(position).getScaleMode();

                // Only the exact string "wrap" fits the whole animation inside the view. Any other
                // value, including a different case, crops it to fill. A null scale mode throws
                // here.
                if(currentScaleMode.equals("wrap"))
                    EditImgActivity.themeAnimationView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                else
                    EditImgActivity.themeAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                EditImgActivity.themeAnimationView.setAnimation(ThemeAdapter.currentAnimationFile);
                EditImgActivity.themeAnimationView.playAnimation();
                EditImgActivity.themeAnimationView.loop(true);
            }

        });

    }

    @Override
    public int getItemCount() {
        return themeItems.size();
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {

        public ImageView previewImage;
        public LottieAnimationView previewAnimation;



        public ThemeViewHolder(View itemView) {
            super(itemView);

            previewImage= itemView.findViewById(R.id.ivThmePreviewimg);
            previewAnimation= itemView.findViewById(R.id.lvThmePreviewanim);

        }
    }
}
