/*
 * Shows a full-screen launch advert in a WebView and then opens Activity_Main. onCreate makes sure
 * the shared Config and DataCache are loaded, builds the page from the advert script and the phone
 * or tablet ad markup, and loads it. The page reports its height in a console message of the form
 * advert_loaded:<n>. A height above 1 starts a five-second countdown driven by Handler posts, and
 * a smaller one closes the advert at once. Every path shares the stopCountDown flag: the close
 * button, the keep-open button, a link tap, onDestroy and the countdown itself all read or set it.
 */
package com.jalrarel.soltelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.Charset;

@SuppressLint("SetJavaScriptEnabled")
public class Activity_FullLaunchAdvert extends Activity {

    private TextView advertTextView;

    private int remainingSeconds;
    private boolean stopCountDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_launch_advert);

        // Covers reaching this screen before the config has been parsed. getInstance(this) also
        // stores the application context, which processConfig uses to read resources. Parse errors
        // are ignored here.
        if (!Config.getInstance(this).processedConfig) {
            try {
                Config.getInstance().processConfig();
            } catch (Exception e) {}
        }

        // This is the same cache setup as the splash screen, and the directories must be set
        // before loadCacheFromDisk reads from them. With no marker key in the preferences named
        // after app_display_name, all cached data is wiped and the marker is saved, so the wipe
        // happens only once until those preferences are cleared.
        if (!DataCache.getInstance().loadedCache) {
            DataCache.getInstance().cacheDir = getCacheDir();
            DataCache.getInstance().fileDir = getFilesDir();
            DataCache.getInstance().loadCacheFromDisk();

            SharedPreferences prefs = getSharedPreferences("SolteLio - " + Config.getInstance().configArray.get("app_display_name"), MODE_PRIVATE);
            if (!prefs.contains("soltelio_first_launch")) {
                DataCache.getInstance().clearAllData();
                prefs.edit().putBoolean("soltelio_first_launch", true).apply();
            }
        }

        // The head holds the script from advert_js.html and a style that zeroes margins, paints
        // everything black and stretches links and images to full width. The body gets the tablet
        // or phone markup, chosen by the isTablet flag that the splash screen sets.
        String advertHTML = "<html><head>" + Config.getInstance().advertJS + "<style type='text/css'>*, html{padding:0px;margin:0px;}body{background:#000;}a{background:#000;display:block;width:100%;overflow:hidden;position:relative;}img{background:#000;display:block;width:100%;}</style></head><body>";
        if (DataCache.getInstance().isTablet) {
            advertHTML += Config.getInstance().configArray.get("tablet_launch_ad");
        }
        else {
            advertHTML += Config.getInstance().configArray.get("phone_launch_ad");
        }
        advertHTML += "</body></html>";

        WebView launchAdvert = (WebView)findViewById(R.id.advertWebViewFull);
        // The ad markup is blanked once it has been read. The splash screen's check for a
        // non-empty launch ad then fails for the rest of this process, so the advert is shown only
        // once.
        Config.getInstance().configArray.put("phone_launch_ad", "");
        Config.getInstance().configArray.put("tablet_launch_ad", "");
        launchAdvert.getSettings().setJavaScriptEnabled(true);
        launchAdvert.setWebViewClient(new LaunchAdvertWebViewClient(this));
        launchAdvert.setWebChromeClient(new LaunchAdvertChromeClient(this));
        // Base64, so a '#' in the page (as in its style colours) is not read as the start of a URL
        // fragment.
        launchAdvert.loadData(Base64.encodeToString(advertHTML.getBytes(Charset.forName("UTF-8")), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");

        // The countdown starts at five seconds and is not stopped, but nothing ticks until the
        // page reports its height.
        advertTextView = (TextView)findViewById(R.id.advertTextView);
        remainingSeconds = 5;
        stopCountDown = false;

        Button closeButton = (Button)findViewById(R.id.advertFullClose);
        Button dontCloseButton = (Button)findViewById(R.id.advertFullDontClose);
        // Closing ends the advert at once, whatever the countdown shows.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAdvertisement();
            }
        });
        dontCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the countdown for good. Callbacks already posted still run, but
                // countDownAdvertisement and the posted close do nothing once stopCountDown is true.
                stopCountDown = true;
                updateAdvertisementText();
            }
        });
    }

    /**
     * Leaving the advert, by back or by finishing, stops the countdown, so no pending tick or close
     * opens the main screen afterwards.
     */
    @Override
    protected void onDestroy() {
        stopCountDown = true;
        super.onDestroy();
    }

    /**
     * Each tick shows the current seconds, decrements them, and reposts itself one second later
     * while seconds remain. Starting from 5, the text reads 5, 4, 3, 2, 1. After the tick that
     * shows 1, the value becomes 0, and a final post closes the advert a second later. A stop
     * between ticks makes both the next tick and the final close do nothing.
     */
    private void countDownAdvertisement() {
        if (!stopCountDown) {
            updateAdvertisementText();
            remainingSeconds--;
            if (remainingSeconds > 0) {
                final Handler timer = new Handler();
                timer.postDelayed(new Runnable() {
                    public void run() {
                        countDownAdvertisement();
                    }
                }, 1000L);
            }
            else {
                final Handler timer = new Handler();
                timer.postDelayed(new Runnable() {
                    public void run() {
                        if (!stopCountDown) {
                            closeAdvertisement();
                        }
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Runs through runOnUiThread, so it can be called from any thread. The flag and the seconds
     * are read when the runnable runs, not when the call is made.
     */
    private void updateAdvertisementText() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (stopCountDown) {
                    advertTextView.setText("Advertisement");
                }
                else {
                    advertTextView.setText("Advertisement will close in " + remainingSeconds + " seconds");
                }
            }
        });
    }

    /**
     * Sets stopCountDown first so that any pending tick or final post is ignored. It then opens
     * Activity_Main with firstLaunch true and finishes, so back does not return to the advert.
     */
    private void closeAdvertisement() {
        stopCountDown = true;
        updateAdvertisementText();

        Intent mainIntent = new Intent(this, Activity_Main.class);
        mainIntent.putExtra("firstLaunch", true);
        startActivity(mainIntent);

        finish();
    }

    class LaunchAdvertWebViewClient extends WebViewClient {

        private Activity_FullLaunchAdvert _parent;
        public LaunchAdvertWebViewClient(Activity_FullLaunchAdvert parent) {
            _parent = parent;
        }

        /**
         * Every link navigation from the ad page is taken over. The countdown stops and the URL
         * opens in Activity_GenericWebView in advert mode, with empty content. Returning true
         * keeps this WebView on the ad, and this activity stays underneath.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            stopCountDown = true;
            updateAdvertisementText();
            Intent staticIntent = new Intent(_parent, Activity_GenericWebView.class);
            staticIntent.putExtra("content", "");
            staticIntent.putExtra("url", url);
            staticIntent.putExtra("isAdvert", true);
            _parent.startActivity(staticIntent);
            return true;
        }

    }

    class LaunchAdvertChromeClient extends WebChromeClient {

        private Activity_FullLaunchAdvert _parent;

        public LaunchAdvertChromeClient(Activity_FullLaunchAdvert parent) {
            _parent = parent;
        }

        @Override
        public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
            // Only messages that start with advert_loaded: are acted on, and the rest of the
            // message must be an integer or parseInt throws. For example, advert_loaded:250 shows
            // the five-second text and starts ticking a second later. A height of 0 or 1 zeroes
            // remainingSeconds and closes the advert straight away.
            if (consoleMessage.message().startsWith("advert_loaded:")) {
                int advertHeight = Integer.parseInt(consoleMessage.message().replace("advert_loaded:", ""));
                if (advertHeight > 1) {
                    updateAdvertisementText();
                    final Handler timer = new Handler();
                    timer.postDelayed(new Runnable() {
                        public void run() {
                            countDownAdvertisement();
                        }
                    }, 1000L);
                }
                else {
                    _parent.remainingSeconds = 0;
                    _parent.closeAdvertisement();
                }
            }
            // Returning true marks every console message as handled, including ones unrelated to
            // the advert.
            return true;
        }

    }

}
