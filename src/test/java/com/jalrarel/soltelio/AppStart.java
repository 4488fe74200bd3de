package com.jalrarel.soltelio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.jalrarel.gcm.GCMRegistration;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import publisher.PublisherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here: the publisher's server stand-in on the port the config names, then the
 * launcher activity under Robolectric. This class does the Android system's part: it runs the
 * main looper and the app's timers, starts each activity the app asks for and ends each one that
 * finishes. It prints what the main screen shows and saves a screenshot of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();

    /** Starts the publisher's server stand-in at the port of the config's pdf_operation_url. */
    static PublisherServer startServer() throws Exception {
        Config config = Config.getInstance(RuntimeEnvironment.getApplication());
        config.processConfig();
        return new PublisherServer(new URI(config.configArray.get("pdf_operation_url")).getPort());
    }

    /**
     * Starts the app as a new process: its activities and the app's static state are gone, its
     * files and preferences stay.
     */
    static void newProcess() throws Exception {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().getApplication() == RuntimeEnvironment.getApplication()) {
                activities.get(i).pause().stop().destroy();
            }
        }
        activities.clear();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        for (Class<?> type : new Class<?>[] {Config.class, DataCache.class, Analytics.class, GCMRegistration.class,
                ListAdapter_Bookmarks.class, SlidingMenu_Settings.class, Activity_LoadingOverlay.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Launches the activity that the manifest names as the launcher. */
    static void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        app.startActivity(launcher.setClassName(info.packageName, info.name));
        startRequested();
    }

    /** Runs the main looper and the app's timers for the given time, as the system would. */
    static void run(long millis) throws Exception {
        runUntil(millis, () -> false);
    }

    /** Runs as run() does until the condition holds or the time is up. */
    static void runUntil(long millis, BooleanSupplier condition) throws Exception {
        for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 20) {
            startRequested();
            endFinished();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (top() != null) {
                draw(top());
            }
        }
    }

    /**
     * Draws the activity's window as the display would, which also moves on its scrolls, and
     * tells its scroll listeners when it scrolled, as a frame does.
     */
    static Bitmap draw(Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
        attachInfoField.setAccessible(true);
        Object attachInfo = attachInfoField.get(window);
        if (attachInfo != null) {
            Field scrolled = attachInfo.getClass().getDeclaredField("mViewScrollChanged");
            scrolled.setAccessible(true);
            if (scrolled.getBoolean(attachInfo)) {
                scrolled.setBoolean(attachInfo, false);
                Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
                dispatch.setAccessible(true);
                dispatch.invoke(window.getViewTreeObserver());
            }
        }
        return screen;
    }

    /** The activity on top, or null. */
    static Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Starts the activities the app asked for, and those they ask for while starting, before
     * anything else runs on the main looper; then shows their windows, lowest first.
     */
    private static void startRequested() {
        List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ActivityController<? extends Activity> controller = start(next);
            if (controller != null) {
                started.add(controller);
            }
        }
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isFinishing()) {
                controller.visible();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("Handed to another app: " + intent);
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
            Activity top = top();
            if (top != null && top.getClass() == type && !top.isFinishing() && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                activities.get(activities.size() - 1).newIntent(intent);
                return null;
            }
            if (top != null && !top.isFinishing()) {
                activities.get(activities.size() - 1).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
            activities.add(controller);
            return controller;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void endFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(activities)) {
            if (controller.get().isFinishing()) {
                boolean wasTop = controller.get() == top();
                activities.remove(controller);
                controller.pause().stop().destroy();
                if (wasTop && top() != null) {
                    activities.get(activities.size() - 1).resume();
                }
            }
        }
    }

    /** The main screen's text: each date group header, then "name [action]" for its issues. */
    static List<String> shown(Activity main) {
        List<String> lines = new ArrayList<String>();
        ViewGroup groups = (ViewGroup) main.findViewById(R.id.issueScrollViewIssueContainer);
        for (int g = 0; g < groups.getChildCount(); g++) {
            TextView header = (TextView) groups.getChildAt(g).findViewById(R.id.dateGroupTextView);
            lines.add(header == null ? "load more" : header.getText().toString());
            ViewGroup grid = (ViewGroup) groups.getChildAt(g).findViewById(R.id.issueGridContainer);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                lines.add(((TextView) grid.getChildAt(i).findViewById(R.id.issueGridItemDisplayName)).getText()
                        + " [" + ((TextView) grid.getChildAt(i).findViewById(R.id.issueGridItemActionButtonTextView)).getText() + "]");
            }
        }
        return lines;
    }

    @Test
    public void start() throws Exception {
        PublisherServer server = startServer();
        launch();
        run(6000);
        Activity main = top();
        System.out.println("Main screen of " + main.getTitle() + ":");
        for (String line : shown(main)) {
            System.out.println(line.contains("[") ? "    " + line : line);
        }
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            draw(main).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        server.stop();
    }
}
