/*
 * Opens either the image picker or the saved creations screen from two buttons, but only with
 * storage read permission. The button's request code is also used as the permission request code.
 * That way, when the grant result comes back, startScreen knows which screen was meant.
 */
package app.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.activity.MyCreationActivity;
import com.torvenia.chargingshowanimation.customgallery.activity.ImageSelectionActivity;

/**
 * The Image tab: pick a photo to edit, or open the saved creations. Both need storage access,
 * which is asked for first when it is missing.
 */
public class SecondTabFragment extends Fragment {
    /**
     * Each value is both a request code and a screen choice. Any code other than PICK_PHOTO opens
     * MyCreationActivity.
     */
    private static final int PICK_PHOTO = 1, MY_CREATION = 2;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_second_tab, container, false);
        view.findViewById(R.id.btnPickPhoto).setOnClickListener(v -> open(PICK_PHOTO));
        view.findViewById(R.id.btnMyCreation).setOnClickListener(v -> open(MY_CREATION));
        return view;
    }

    private void open(int requestCode) {
        // Only the read permission is checked here, even though read and write are both requested
        // below.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startScreen(requestCode);
        } else {
            // Fragment.requestPermissions delivers the answer to this fragment's
            // onRequestPermissionsResult, with the same code.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /** Reached through HomeActivity's super call; a refusal opens nothing. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result, the read permission, decides. An empty array, which is what a
        // cancelled request gives, opens nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScreen(requestCode);
        }
    }

    private void startScreen(int requestCode) {
        startActivity(new Intent(getActivity(), requestCode == PICK_PHOTO ? ImageSelectionActivity.class : MyCreationActivity.class));
    }
}
