/*
 * Runs the app's main screen: a two-tab pager, a navigation drawer, ad banners, an exit
 * interstitial, and a switch that turns the charging-screen service on or off. Turning the switch
 * on walks a permission chain of auto-start settings, a vendor pop-up dialog, overlay permission
 * and notification-listener access. Each dialog sends the user to a settings screen and sets
 * waitingForPermission, so onResume re-checks on return and activates the service once overlay and
 * notification access are both granted. The on/off state lives in default SharedPreferences under
 * "activekey" as "active" or "deactive". restoreState reads it at launch, while activateService
 * and the switch-off branch write it.
 */
package com.torvenia.chargingshowanimation.activity;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Method;

import app.ads.AdKeys;
import app.ads.InterstitialAdManager;
import app.adapters.TabPagerAdapter;
import app.utils.AppPreferences;
import app.utils.OverlayPermissionUtil;
import app.utils.PopupPermissionUtil;
import app.utils.ServiceUtils;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.customads.CustomBanner;
import com.torvenia.chargingshowanimation.services.ChargescreenService;
import com.torvenia.chargingshowanimation.services.OnBootReceiver;

public class HomeActivity extends AppCompatActivity {


    /**
     * Preloaded in onCreate so showExitDialog can show it when back is pressed on the first page;
     * its close listener performs the actual exit.
     */
    public InterstitialAdManager exitAdHelper;

    public TabLayout tabLayout;

    /**
     * Static, so these view references are shared by every instance of this activity and replaced
     * each time initViews runs; all other methods read them after that.
     */
    public static ViewPager pager;
    public static SwitchCompat enableSwitch;

    public AlertDialog overlayDialog;
    public AlertDialog notificationDialog;
    /**
     * Set just before the user is sent to a settings screen; onResume re-runs the permission
     * checks only while it is true, and clears it once overlay and notification access are both
     * granted.
     */
    public boolean waitingForPermission = false;
    /**
     * Becomes true once the user is sent to the notification-listener settings; while true,
     * requestOverlayPermission and onResume skip startChargeService.
     */
    public boolean notificationPending = false;
    /**
     * Updated by batteryReceiver on every battery broadcast.
     */
    public float batteryPercent;
    public SharedPreferences prefs;
    public ImageView drawerIcon;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public AppPreferences settingsStore;

    /**
     * Auto-start screen handed to CustomPermissionActivity; it keeps its last value, so it stays
     * null until openAutoStartSettings runs on a matching manufacturer.
     */
    public ComponentName autoStartComponent = null;
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering a null receiver only returns the current sticky battery intent, so level
            // and scale come from the latest status without adding a second registration.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) != BatteryManager.BATTERY_STATUS_CHARGING) {
                intent.getIntExtra("plugged", -1);
            }
            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Multiplying before dividing keeps the fraction: level 45 with scale 100 gives
                // 4500 / 100 = 45.0, and level 3 with scale 5 gives 60.0.
                HomeActivity.this.batteryPercent = (float) (level * 100) / scale;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initTopBanner();
        initBottomBanner();
        initExitAd();
        // initViews must run before setupTabs, restoreState and initListeners, which all use
        // tabLayout, pager or enableSwitch; restoreState also runs before initListeners, so the
        // switch changes it makes do not trigger the permission listener.
        initViews();
        setupTabs();

        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Must be set before initListeners, because isAutoStartGranted reads it whenever the
        // switch is toggled.
        settingsStore = AppPreferences.getInstance(this);
        restoreState();
        initDrawer();
        // Registering for the sticky battery broadcast makes the receiver run right away with the
        // current status, then on each change until onDestroy unregisters it.
        registerReceiver(this.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        initListeners();


    }

    public final void initExitAd() {
        exitAdHelper = new InterstitialAdManager(this);
        exitAdHelper.preloadAd(AdKeys.homeInterstitialTypeKey, AdKeys.homeInterstitialIdKey);
    }

    public final void openMoreApps() {
        Intent moreApp = new Intent("android.intent.action.VIEW");
        // Opens the store app's publisher search; if no app handles the market scheme, the catch
        // shows a toast instead of letting the exception escape.
        moreApp.setData(Uri.parse("market://search?q=pub:Example Studio"));
        try {

            startActivity(moreApp);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(HomeActivity.this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    // Checks app op 24 (system alert window) through reflection
    @SuppressLint("NewApi")
    public static boolean isOverlayOpAllowed(Context context) {
        boolean allowed = false;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService("appops");
            // Outside an incoming Binder call this returns the app's own uid, so checkOp is asked
            // about this app.
            int callingUid = Binder.getCallingUid();
            // A result of 0 equals AppOpsManager.MODE_ALLOWED; any exception, such as a missing
            // method or a null service, leaves allowed false.
            Method method = AppOpsManager.class.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
            if (((Integer) method.invoke(appOpsManager, new Object[]{Integer.valueOf(24), Integer.valueOf(callingUid), context.getApplicationContext().getPackageName()})).intValue() == 0) {
                allowed = true;
            }
        } catch (Exception unused) {

        }
        return allowed;
    }


    public static boolean isXiaomi() {
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    /**
     * Tries two vendor permission-editor activities in turn, then falls back to the platform
     * app-details screen for this package; on other manufacturers it returns at once.
     */
    public final void openMiuiPermissionEditor() {
        if (!isXiaomi()) {
            return;
        }
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent appPermIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                appPermIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                appPermIntent.putExtra("extra_pkgname", getPackageName());
                startActivity(appPermIntent);
            } catch (Exception unused) {
                Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                detailsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(detailsIntent);
            }
        }
    }

    public void showOverlayPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.allow_overlay_permission);
        builder.setCancelable(false);
        builder.setMessage(R.string.please_allow_display_overplapping_permission);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Set before leaving so that onResume re-checks the overlay and notification state
                // when the user comes back.
                waitingForPermission = true;
                // The package URI opens the overlay toggle for this app directly; request code 101
                // is the one onActivityResult matches.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 101);
            }
        });
        builder.setCancelable(false);
        this.overlayDialog = builder.create();
        // Together with setCancelable(false), this leaves the OK button as the only way out of the
        // dialog.
        this.overlayDialog.setCanceledOnTouchOutside(false);
        this.overlayDialog.show();
    }

    public final void openAutoStartSettings() {
        // When notification and overlay access are already in place, the auto-start screen is the
        // last step, so onResume is told to activate the service on return.
        if (isNotificationAccessEnabled() && hasOverlayPermission() && !isXiaomi()) {
            this.waitingForPermission = true;
        }
        String manufacturer = Build.MANUFACTURER;
        // Each branch picks that vendor's auto-start or background-start screen; any other
        // manufacturer leaves autoStartComponent unchanged.
        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            this.autoStartComponent = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (manufacturer.equalsIgnoreCase("asus")) {
            this.autoStartComponent = new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity");
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            this.autoStartComponent = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        } else if (manufacturer.equalsIgnoreCase("oppo")) {
            this.autoStartComponent = new ComponentName("com.oppo.safe", "com.oppo.safe.permission.floatwindow.FloatWindowListActivity");
        } else if (manufacturer.equalsIgnoreCase("Honor")) {
            this.autoStartComponent = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        }
        // CustomPermissionActivity is given the chosen component and the manufacturer name as
        // extras.
        Intent intent = new Intent(this, CustomPermissionActivity.class);
        intent.putExtra("PACKAGE", this.autoStartComponent);
        intent.putExtra("ManuFacture", manufacturer);
        startActivity(intent);
    }

    public final void openRateUs() {
        // Points the store app at this package's own listing; the catch covers devices with no app
        // for the market scheme.
        Uri rateUs = Uri.parse("market://details?id=" + getPackageName());
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, rateUs);
        try {
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(HomeActivity.this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    public final void initDrawer() {
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_home);
        this.navigationView = (NavigationView) findViewById(R.id.nav_home);
        this.drawerIcon = (ImageView) findViewById(R.id.ivdrawericon);
        this.drawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.openDrawer(GravityCompat.START);
                } else {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });
        this.navigationView.inflateHeaderView(R.layout.nav_header_home);
        this.navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.nav_moreapps:
                        openMoreApps();
                        break;
                    case R.id.nav_pp:
                        openPrivacyPolicy();
                        break;
                    case R.id.nav_rateus:
                        openRateUs();
                        break;
                    case R.id.nav_share:
                        shareApp();
                        break;
                }
                // Every menu choice, including ids with no case, closes the drawer and returns
                // true so the item counts as handled.
                HomeActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });
    }

    public final void shareApp() {
        // Builds a plain-text message from the app name and a store listing link ending in this
        // package name, and hands it to any app that handles SEND.
        Intent l_shareApp = new Intent("android.intent.action.SEND");
        StringBuilder sb = new StringBuilder();
        sb.append("Get free  ");
        sb.append(getString(R.string.app_name));
        sb.append(" at here : https://play.google.com/store/apps/details?id=");
        sb.append(getPackageName());
        l_shareApp.putExtra("android.intent.extra.TEXT", sb.toString());
        l_shareApp.setType("text/plain");
        startActivity(l_shareApp);
    }

    /**
     * Shown by onResume when one permission is still missing after a settings visit; the argument,
     * compared ignoring case, picks which request the Allow button repeats.
     */
    public final void showPermissionDialog(final String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.permission));
        builder.setMessage(getResources().getString(R.string.necessary_permission_message));
        builder.setPositiveButton(getResources().getString(R.string.allow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (permission.equalsIgnoreCase("overlay")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        requestOverlayPermission();
                    }
                } else if (permission.equalsIgnoreCase("Notification")) {
                    // startChargeService shows the notification-access dialog while access is
                    // still off.
                    startChargeService();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Unchecking fires the switch listener's off branch, which stores "deactive" and
                // stops the foreground service.
                enableSwitch.setChecked(false);
            }
        });
        builder.show();
    }

    public void showNotificationAccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.allow_notification_access);
        builder.setCancelable(false);
        builder.setMessage(R.string.please_allow_display_notification_permission);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                notificationPending = true;
                waitingForPermission = true;
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        });
        builder.setCancelable(false);
        this.notificationDialog = builder.create();
        this.notificationDialog.setCanceledOnTouchOutside(false);
        this.notificationDialog.show();
    }

    public final void showPopupPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please Allow Display pop-up window while running in the background and Display pop-up window Permission");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // If overlay and notification access are already granted, the service starts at
                // once and onResume stops re-checking.
                if (hasOverlayPermission() && isNotificationAccessEnabled()) {
                    activateService();
                    waitingForPermission = false;
                }
                // Once this flag is stored, the switch listener goes straight to the overlay check
                // instead of showing this dialog again.
                AppPreferences.getInstance(HomeActivity.this).putBoolean("PopupWindowMIUI", true);
                openMiuiPermissionEditor();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // requestOverlayPermission either starts the charge service or falls through
                    // to checkPermissions.
                    requestOverlayPermission();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Both helpers reach ChargescreenService through startService with an action string for the
     * service to act on; below Android O they do nothing.
     */
    public final void startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent foreIntent = new Intent(this, ChargescreenService.class);
            foreIntent.setAction("startForeGroundService");
            startService(foreIntent);
        }
    }

    public final void stopForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent stopForegroudIntent = new Intent(this, ChargescreenService.class);
            stopForegroudIntent.setAction("stopForeGroundService");
            startService(stopForegroudIntent);
        }
    }

    /**
     * Three outcomes: overlay granted and notificationPending false leads to startChargeService;
     * granted but pending does nothing; not granted leads to checkPermissions. Below M, the
     * reflective app-op check takes the place of Settings.canDrawOverlays.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                if (this.notificationPending) {
                    return;
                }
                startChargeService();
                return;
            }
        } else if (isOverlayOpAllowed(getApplicationContext())) {
            if (this.notificationPending) {
                return;
            }
            startChargeService();
            return;
        }
        checkPermissions();
    }

    public final void initListeners() {
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // On M and later, any missing grant among notification access, overlay and
                    // auto-start diverts into the permission chain; otherwise, and always below M,
                    // the service is activated at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!isNotificationAccessEnabled() || !hasOverlayPermission() || !isAutoStartGranted())) {
                        // Opens the auto-start screen only when it is required and not yet
                        // recorded; then at most one of the branches below runs, in the order
                        // pop-up, overlay, notification.
                        checkAutoStart();
                        if (isXiaomi() && !AppPreferences.getInstance(HomeActivity.this).getBoolean("PopupWindowMIUI", false)) {
                            showPopupPermissionDialog();
                        } else if (!hasOverlayPermission()) {
                            requestOverlayPermission();
                        } else if (!isNotificationAccessEnabled()) {
                            // With overlay granted but notification access missing,
                            // startChargeService shows the notification-access dialog.
                            startChargeService();
                        }
                    } else {
                        activateService();
                    }
                } else {
                    // Switching off stores "deactive" and sets "sign_up" to "false", so
                    // restoreState no longer starts the service at launch, since it does that only
                    // while "sign_up" is unset.
                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("activekey", "deactive");
                    editor.putString("sign_up", "false");
                    editor.commit();
                    // Calling setChecked(false) on a switch that is already unchecked does not
                    // call this listener again.
                    enableSwitch.setChecked(false);
                    stopForegroundService();
                }
            }
        });
        // Pager swipes update the selected tab and tab taps move the pager, keeping the two in
        // step.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
                Log.d("TAG", "onTabSelected: "+ tab.getPosition());

            }
        });
    }

    /**
     * The overlay dialog appears only when both overlay checks fail; with overlay granted, the
     * pop-up dialog is shown only on the manufacturer isXiaomi matches, and only while
     * PopupPermissionUtil reports the pop-up permission missing.
     */
    public final void checkPermissions() {
        if (!OverlayPermissionUtil.hasPermission(this)) {
            if (!hasOverlayPermission()) {
                showOverlayPermissionDialog();
            }
        } else if (isXiaomi() && !PopupPermissionUtil.hasPermission(this)) {
            showPopupPermissionDialog();
        }
    }

    public final void checkAutoStart() {
        if (isAutoStartRequired() && !isAutoStartGranted()) {
            openAutoStartSettings();
        }
    }

    public final void initViews() {
        tabLayout = findViewById(R.id.tablayout);
        pager = findViewById(R.id.viewPager);
        enableSwitch = findViewById(R.id.enableLockSwitch);
    }

    /**
     * True on devices outside the auto-start list; elsewhere it depends on the
     * "HasAutoStartPermission" flag in settingsStore, which defaults to false.
     */
    public boolean isAutoStartGranted() {
        return !isAutoStartRequired() || this.settingsStore.getBoolean("HasAutoStartPermission", false);
    }

    /**
     * Sends an explicit broadcast to OnBootReceiver only when ChargescreenService is not already
     * running; on M and later, missing notification-listener access shows the access dialog
     * instead and nothing is sent.
     */
    public final void startChargeService() {
        Intent bootIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext()).contains(getApplicationContext().getPackageName())) {
                showNotificationAccessDialog();
                return;
            } else if (ServiceUtils.isServiceRunning(this, ChargescreenService.class)) {
                return;
            } else {
                if (new Intent(this, OnBootReceiver.class) == null || ServiceUtils.isServiceRunning(this, ChargescreenService.class)) {
                    return;
                }
                bootIntent = new Intent(this, OnBootReceiver.class);
            }
        } else if (ServiceUtils.isServiceRunning(this, ChargescreenService.class)) {
            return;
        } else {
            bootIntent = new Intent(this, OnBootReceiver.class);
        }
        sendBroadcast(bootIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used here; because the overlay dialog set waitingForPermission,
        // onResume does the re-check after the return.
        if (requestCode == 101 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then steps the pager one page left, and only on page 0
        // starts the exit flow. For example, on page 1 one press shows page 0 and the next press
        // shows the exit ad.
        int fragPos = pager.getCurrentItem();
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fragPos != 0) {
            fragPos -= 1;
            pager.setCurrentItem(fragPos);
        }else {
            showExitDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field after unregistering keeps a later pass from unregistering the same
        // receiver twice.
        if (this.batteryReceiver != null) {
            unregisterReceiver(this.batteryReceiver);
            this.batteryReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked in order: with both grants, the service is activated and waiting ends; with
        // overlay only and no pending notification visit, startChargeService asks for notification
        // access; otherwise the dialog for the missing permission is shown again.
        if (this.waitingForPermission) {
            if (hasOverlayPermission() && isNotificationAccessEnabled()) {
                activateService();
                this.waitingForPermission = false;
            } else if (hasOverlayPermission() && !this.notificationPending) {
                startChargeService();
            } else if (!hasOverlayPermission()) {
                showPermissionDialog("overlay");
            } else if (!isNotificationAccessEnabled()) {
                showPermissionDialog("Notification");
            }
        }
    }

    /**
     * The manufacturer is tested for the first vendor and the brand for the others.
     */
    public boolean isAutoStartRequired() {
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || Build.BRAND.equalsIgnoreCase("Letv") || Build.BRAND.equalsIgnoreCase("vivo") || Build.BRAND.equalsIgnoreCase("oppo") || Build.BRAND.equalsIgnoreCase("Honor");
    }

    /**
     * setChecked(true) reaches the switch listener only when the switch was off, and its checks
     * then either come back here or enter the permission chain.
     */
    public final void activateService() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        startService(new Intent(this, ChargescreenService.class));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activekey", "active");
        editor.commit();
        enableSwitch.setChecked(true);
        startForegroundService();
    }

    public void showExitDialog() {
        // The close listener is set before the ad is shown, so closing the interstitial opens
        // ExitActivity and finishes this activity.
        exitAdHelper.setCloseListener(new InterstitialAdManager.CloseListener() {
            @Override
            public void onClosed() {
                Intent intent = new Intent(HomeActivity.this, ExitActivity.class);
                startActivity(intent);
                finish();

            }
        });

        exitAdHelper.showBackInterstitial();
    }

    public final void setupTabs() {
        // The tab count of 2 is passed to the adapter so there is one page per tab; onTabSelected
        // relies on tab positions matching pager positions.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.animation));
        tabLayout.addTab(tabLayout.newTab().setText("Image"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        TabPagerAdapter adapter = new TabPagerAdapter(this, getSupportFragmentManager(), tabLayout.getTabCount());
        pager.setAdapter(adapter);
    }

    public final void restoreState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default "null" marks a key that was never written, so the service is started at each
        // launch until the first switch-off stores "false".
        if (prefs.getString("sign_up", "null").equals("null")) {
            startService(new Intent(this, ChargescreenService.class));
        }
        String activeOrDeactive = prefs.getString("activekey", "null");
        // Any stored value other than "active", including a missing key, counts as off and is
        // rewritten as "deactive", so afterwards the key holds one of exactly these two values.
        if (activeOrDeactive.equals("active")) {
            enableSwitch.setChecked(true);
            activateService();
            activeOrDeactive = "active";
        } else {
            enableSwitch.setChecked(false);
            stopService(new Intent(getApplicationContext(), ChargescreenService.class));
            activeOrDeactive = "deactive";
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activekey", activeOrDeactive);
        editor.commit();
    }

    /**
     * Below M this always returns false; the switch listener skips this check there.
     */
    public final boolean isNotificationAccessEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext()).contains(getApplicationContext().getPackageName());
        }
        return false;
    }

    /**
     * M and later use Settings.canDrawOverlays; older versions use the reflective app-op check.
     */
    public final boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }

        return isOverlayOpAllowed(this);
    }

    public final void initBottomBanner() {
        CustomBanner banner = (CustomBanner) findViewById(R.id.customBottomBanner);
        // The bottom banner shares ad unit ids with the top banner and differs only in its type
        // key.
        banner.initialize(this, AdKeys.homeBottomBannerTypeKey, AdKeys.homeBannerIdKey, AdKeys.homeNativeIdKey);

    }

    public final void openPrivacyPolicy() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The address comes from OverlayPermissionUtil.privacyPolicyUrl and opens in any app that
        // handles VIEW for it.
        intent.setData(Uri.parse(OverlayPermissionUtil.privacyPolicyUrl));
        startActivity(intent);
    }

    public final void initTopBanner() {



        CustomBanner banner = (CustomBanner) findViewById(R.id.customTopBanner);
        banner.initialize(this, AdKeys.homeTopBannerTypeKey, AdKeys.homeBannerIdKey, AdKeys.homeNativeIdKey);
    }


}
