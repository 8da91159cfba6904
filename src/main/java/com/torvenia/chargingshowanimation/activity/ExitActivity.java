package com.torvenia.chargingshowanimation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.ads.AdKeys;

import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.customads.CustomBanner;

public class ExitActivity extends AppCompatActivity {

    public Button yesButton;
    public Button noButton;

    @Override
    public void onBackPressed() {
        // Back returns to HomeActivity by starting it and finishing this activity.
        Intent intent = new Intent(this,HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_exit_application);
        loadBottomBanner();
        yesButton = findViewById(R.id.btnYes);
        noButton = findViewById(R.id.btnNo);


        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If this call throws, the error is only logged. The inner catch, which
                    // finishes the activity, runs only if printing the trace throws.
                    ActivityCompat.finishAffinity(ExitActivity.this);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        finish();
                        ex.printStackTrace();
                    }
                }

            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
    public final void loadBottomBanner() {
        CustomBanner customBanner = findViewById(R.id.customBottomBanner);
        // Uses the shared AdKeys, unlike the screen-specific keys used by the creation viewer.
        customBanner.initialize(this,
                AdKeys.bottomBannerTypeKey,
                AdKeys.bannerIdKey,
                AdKeys.nativeIdKey);
    }


}
