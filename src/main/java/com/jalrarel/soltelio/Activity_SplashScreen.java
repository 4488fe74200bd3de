/*
 * Sets the app up at launch. It configures the Universal Image Loader defaults, parses Config,
 * loads DataCache from disk, and classifies the device as a phone or tablet from its screen
 * diagonal. Two seconds later a single-thread scheduler calls startMainApp. That method opens the
 * launch advert when one is configured for this device type and Activity_Main otherwise, and
 * onDestroy shuts the scheduler down.
 */
package com.jalrarel.soltelio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Activity_SplashScreen extends Activity {

    private ScheduledExecutorService timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Images are cached in memory and on disk, are not rescaled, and fade in over 500 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE)
                .displayer(new FadeInBitmapDisplayer(500, true, false, false))
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);

        setContentView(R.layout.activity_splash_screen);

        // getInstance(this) stores the context before processConfig reads resources through it.
        // Parse errors are ignored here.
        try {
            Config.getInstance(this).processConfig();
        }
        catch (Exception e) {}

        // The directories must be set before loadCacheFromDisk reads from them.
        DataCache.getInstance().cacheDir = getCacheDir();
        DataCache.getInstance().fileDir = getFilesDir();
        DataCache.getInstance().loadCacheFromDisk();

        SharedPreferences prefs = getSharedPreferences("SolteLio - " + Config.getInstance().configArray.get("app_display_name"), MODE_PRIVATE);
        // A missing marker means this is the first launch. Cached data is wiped once, and then the
        // marker is saved.
        if (!prefs.contains("soltelio_first_launch")) {
            DataCache.getInstance().clearAllData();
            prefs.edit().putBoolean("soltelio_first_launch", true).apply();
        }

        // The diagonal in inches comes from the pixel sizes divided by xdpi, used for both axes,
        // plus 0.21. For example, 1080x1920 at 440 dpi gives about 2.45 and 4.36 inches, a
        // diagonal near 5.0, and 5.21 with the offset, so the device counts as a phone. A result
        // of 6.0 or more counts as a tablet.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.xdpi,2);
        double screenInches = Math.sqrt(x+y) + 0.21;
        DataCache.getInstance().isTablet = (screenInches >= 6.0);
        DataCache.getInstance().isPhone = !DataCache.getInstance().isTablet;
        DataCache.getInstance().screenSize = screenInches;

        final Runnable countDownToStart = new Runnable() {
            public void run() {
                startMainApp();
            }
        };
        timer = Executors.newSingleThreadScheduledExecutor();
        // startMainApp runs on the scheduler's own thread about two seconds after creation.
        timer.schedule(countDownToStart, 2, TimeUnit.SECONDS);
    }

    /**
     * A splash screen that is gone, after a rotation or back, starts nothing, and its timer's
     * thread ends.
     */
    @Override
    protected void onDestroy() {
        timer.shutdownNow();
        super.onDestroy();
    }

    private void startMainApp() {
        // The advert opens only when the markup for this device class is non-empty.
        // Activity_FullLaunchAdvert blanks both keys after reading them. Either way the splash
        // screen finishes, so back skips it.
        if ((DataCache.getInstance().isPhone && !Config.getInstance().configArray.get("phone_launch_ad").equals("")) || (DataCache.getInstance().isTablet && !Config.getInstance().configArray.get("tablet_launch_ad").equals("")) ) {
            startActivity(new Intent(this, Activity_FullLaunchAdvert.class));
        }
        else {
            Intent mainIntent = new Intent(this, Activity_Main.class);
            mainIntent.putExtra("firstLaunch", true);
            startActivity(mainIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.nothing);
        }
        finish();
    }

}
