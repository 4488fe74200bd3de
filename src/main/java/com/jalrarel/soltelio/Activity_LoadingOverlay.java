package com.jalrarel.soltelio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Blocking full-screen overlay that only code can close. Back presses are ignored.
 */
public class Activity_LoadingOverlay extends Activity {

    /**
     * Holds the most recently created overlay. setLoadingText needs onCreate to have run first.
     */
    public static Activity instance;
    public static TextView loadingOverlayInfoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_overlay);
        instance = this;
        loadingOverlayInfoText = (TextView)findViewById(R.id.loadingOverlayInfoText);
    }

    /**
     * Lets go of this overlay once it is gone, unless a newer one has already taken its place.
     */
    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
            loadingOverlayInfoText = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    public static void setLoadingText(String loadingText) {
        loadingOverlayInfoText.setText(loadingText);
    }

}
