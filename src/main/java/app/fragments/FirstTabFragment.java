/*
 * Shows the bundled animations in a two-column grid and opens PreviewActivity for the one that is
 * picked. The GIF list is a static list of asset URIs, filled when the class loads. The live
 * adapter is kept in a static field so refresh can rebind the grid from elsewhere, and that field
 * is cleared when the view is destroyed. A data observer on the adapter turns a new
 * selectedPosition into stored preferences and then starts the preview.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.activity.PreviewActivity;

import java.util.ArrayList;

import app.adapters.AnimationAdapter;

/**
 * The Animation tab: the bundled GIFs in a grid. Choosing one stores its index for
 * PreviewActivity and opens it.
 */
public class FirstTabFragment extends Fragment {

    /**
     * The bundled animations as asset URIs. Filled at class load, so PreviewActivity and
     * OnChargeActivity can index it without this tab ever being shown.
     */
    public static ArrayList<String> gifList = new ArrayList<>();

    static {
        // Builds anim_1.gif through anim_4.gif, so indexes 0 to 3 map to those files in order.
        for (int i = 1; i <= 4; i++) {
            gifList.add("file:///android_asset/gif/anim_" + i + ".gif");
        }
    }

    /**
     * The grid's adapter while the tab is shown, null otherwise.
     */
    public static AnimationAdapter animationAdapter;

    /**
     * Does nothing while the tab has no view, because the field is null then.
     */
    public static void refresh() {
        if (animationAdapter != null) {
            animationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_tab, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rvAnimation);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        final AnimationAdapter adapter = new AnimationAdapter(gifList);
        // The row's selection icon sets selectedPosition and notifies; that is the choice. It
        // stays selected, so a later refresh opens nothing.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // The last position this observer opened. It starts at -1 so that the first choice
            // opens, even when that choice is index 0.
            int opened = -1;

            @Override
            public void onChanged() {
                int position = adapter.selectedPosition;
                // Example: picking 2 opens the preview and sets opened to 2. Any later notify with
                // 2 still selected opens nothing, until a different index is picked.
                if (position >= 0 && position != opened) {
                    opened = position;
                    openPreview(position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // The adapter is published only after the observer is registered, so a call to refresh
        // goes through the same check.
        animationAdapter = adapter;
        return view;
    }

    public void openPreview(int position) {
        // commit writes synchronously, so the gif index is stored before PreviewActivity starts.
        // tabposition is stored as 0, the index of this tab.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putInt("gif", position)
                .putInt("tabposition", 0)
                .commit();
        startActivity(new Intent(getActivity(), PreviewActivity.class));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static field means refresh never reaches the adapter of a destroyed view,
        // and the view is not held after it is gone.
        animationAdapter = null;
    }
}
