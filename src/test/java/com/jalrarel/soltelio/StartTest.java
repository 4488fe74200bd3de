/*
 * Follows the launcher path in a fresh process. The splash screen shows first, and within 6000 ms
 * of running the main screen replaces it. The main screen must show and carry firstLaunch=true. At
 * least 2,000,000,000 ns (two seconds) of System.nanoTime must pass before the switch, and the
 * splash activity must be destroyed by then.
 */
package com.jalrarel.soltelio;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheSplashScreenThenTheMainScreen() throws Exception {
        AppStart.newProcess();
        long launched = System.nanoTime();
        AppStart.launch();
        Activity splash = AppStart.top();
        assertTrue(splash instanceof Activity_SplashScreen);

        AppStart.runUntil(6000, () -> AppStart.top() instanceof Activity_Main);
        assertTrue(System.nanoTime() - launched >= 2000000000L);
        assertTrue(splash.isDestroyed());
        Activity main = AppStart.top();
        assertTrue(main instanceof Activity_Main);
        assertTrue(main.getIntent().getBooleanExtra("firstLaunch", false));
        assertTrue(main.getWindow().getDecorView().isShown());
    }
}
