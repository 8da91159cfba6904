package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.activity.MyCreationActivity;
import com.torvenia.chargingshowanimation.customgallery.activity.ImageSelectionActivity;

/**
 * The Image tab: pick a photo to edit, or open the saved creations.
 */
public class SecondTabFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_second_tab, container, false);
        view.findViewById(R.id.btnPickPhoto).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), ImageSelectionActivity.class)));
        view.findViewById(R.id.btnMyCreation).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), MyCreationActivity.class)));
        return view;
    }
}
