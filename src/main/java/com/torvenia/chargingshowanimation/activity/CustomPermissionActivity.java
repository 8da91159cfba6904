package com.torvenia.chargingshowanimation.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.utils.AppPreferences;

import com.torvenia.chargingshowanimation.R;

/**
 * Activity that guides the user to enable the auto-start permission
 */
public class CustomPermissionActivity extends AppCompatActivity {

    //Layout Views
    public SwitchCompat autoStartSwitch;
    public ImageView handImage;
    public Button gotItButton;

    public ComponentName componentName = null;

    public String colorSafePackage = "com.color.safecenter";
    public String oppoSafePackage = "com.oppo.safe";

    public String colorStartupActivity = "com.color.safecenter.permission.startup.StartupAppListActivity";
    public String oppoStartupActivity = "com.oppo.safe.permission.startup.StartupAppListActivity";


    public String colorosSafePackage = "com.coloros.safecenter";
    public String colorosStartupActivity = "com.coloros.safecenter.startupapp.StartupAppListActivity";


    public AnimatorSet animatorSet;
    public TextView nameText;

    //Preferences
    public AppPreferences preferences;

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 125 dp at density
     * 2.75 gives 343.75, which rounds to 344.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only works before the content view is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.tutorial_activity);

        preferences = AppPreferences.getInstance(this);

        autoStartSwitch = findViewById(R.id.scSwitchTut);
        handImage = findViewById(R.id.ivImageHand);
        gotItButton = findViewById(R.id.btnGotIt);
        nameText = findViewById(R.id.tvName);


        gotItButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                try {
                    Intent startIntent = getIntent();
                    // Both the "PACKAGE" component and the "ManuFacture" extra come from the
                    // starting intent. If the component is null, nothing is launched.
                    componentName = startIntent.getParcelableExtra("PACKAGE");
                    String manufacture = startIntent.getStringExtra("ManuFacture");
                    if (componentName != null) {

                        // A null manufacturer string throws here. The catch below absorbs that,
                        // and the flag is still set.
                        if (manufacture.equalsIgnoreCase("oppo")) {
                            openAutoStart(CustomPermissionActivity.this, CustomPermissionActivity.this);
                        } else {
                            Intent intent = new Intent();
                            intent.setComponent(componentName);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The permission is recorded as granted whether or not any settings screen
                // actually opened.
                preferences.putBoolean("HasAutoStartPermission", true);
                finish();
            }
        });

        startTutorialAnimation();
    }


    public final void startComponent(Context context, String appPackage, String activityPackage) {
        try {

            Intent intent = new Intent();

            intent.setComponent(new ComponentName(appPackage, activityPackage));

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown so the caller can fall through to its next candidate
            // screen.
            throw e;
        }
    }

    public static void openAutoStart(CustomPermissionActivity customPermissionActivity, Context context) {
        customPermissionActivity.openAutoStartSettings(context);
    }

    /**
     * Tries each known startup screen in order: safecenter, oppo safe, then coloros. As a last
     * step it opens this app's details page. A failure there is only logged.
     */
    public final void openAutoStartSettings(Context context) {
        try {
            startComponent(context, colorSafePackage, colorStartupActivity);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                startComponent(context, oppoSafePackage, oppoStartupActivity);
            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    startComponent(context, colorosSafePackage, colorosStartupActivity);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    try {
                        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + context.getPackageName()));
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        context.startActivity(localIntent);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            }
        }
    }


    public final void startTutorialAnimation() {

        handImage.setAlpha(0);
        autoStartSwitch.setAlpha(0);
        nameText.setAlpha(0);

        // The hand starts 125 dp lower and half that distance to the left, then slides back to its
        // laid-out spot. For example, 344 px gives a Y offset of 344 and an X offset of -172.
        int distance = dpToPx(this, 125);
        handImage.setTranslationY(distance);
        handImage.setTranslationX(-distance / 2);

        ObjectAnimator handAlphaAnimator = ObjectAnimator.ofFloat(handImage, "alpha", 1);
        ObjectAnimator textAlphaAnimator = ObjectAnimator.ofFloat(nameText, "alpha", 1);
        ObjectAnimator switchAlphaAnimator = ObjectAnimator.ofFloat(autoStartSwitch, "alpha", 1);

        handAlphaAnimator.setDuration(250);
        textAlphaAnimator.setDuration(250);
        switchAlphaAnimator.setDuration(250);

        ObjectAnimator handTranslationYAnimator = ObjectAnimator.ofFloat(handImage, "translationY", 0).setDuration(600);
        ObjectAnimator handTranslationXAnimator = ObjectAnimator.ofFloat(handImage, "translationX", 0).setDuration(600);
        ObjectAnimator rotatePhoneAnimator = ObjectAnimator.ofFloat(this, "rotationX", -60, 0).setDuration(600);
        rotatePhoneAnimator.setInterpolator(new AccelerateInterpolator());

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(switchAlphaAnimator, textAlphaAnimator, handAlphaAnimator,
                handTranslationYAnimator, handTranslationXAnimator);
        // The fades take 250 ms and the slide takes 600 ms. All of them start together after a 700
        // ms delay.
        animatorSet.setStartDelay(700);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The switch is unchecked at the start and checked at the end, so it appears to
                // turn on as the hand arrives.
                autoStartSwitch.setChecked(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                autoStartSwitch.setChecked(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                autoStartSwitch.setChecked(false);
            }
        });
        animatorSet.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 and 0 turns off the transition animation when this screen is left.
        overridePendingTransition(0, 0);
    }
    @Override
    public void onBackPressed() {
        // Do nothing
        // This prevents the user from being able to exit the tutorial activity by pressing the back key
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
