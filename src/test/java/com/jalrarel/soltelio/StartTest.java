package com.jalrarel.soltelio;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheSplashScreenThenTheMainScreen() throws Exception {
        AppStart.newProcess();
        AppStart.launch();
        Activity splash = AppStart.top();
        assertTrue(splash instanceof Activity_SplashScreen);
        AppStart.run(1000);
        assertSame(splash, AppStart.top());

        AppStart.run(2000);
        assertTrue(splash.isDestroyed());
        Activity main = AppStart.top();
        assertTrue(main instanceof Activity_Main);
        assertTrue(main.getIntent().getBooleanExtra("firstLaunch", false));
        assertTrue(main.getWindow().getDecorView().isShown());
    }
}
