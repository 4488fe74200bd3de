package com.jalrarel.soltelio;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import publisher.PublisherServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each test starts as a new process of the app, with the publisher's server stand-in running. */
public abstract class AppTestBase {

    PublisherServer server;

    @Before
    public void startServer() throws Exception {
        AppStart.newProcess();
        server = AppStart.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the app until the condition holds, and fails if it does not within ten seconds. */
    static void await(BooleanSupplier condition) throws Exception {
        AppStart.runUntil(10000, condition);
        assertTrue(condition.getAsBoolean());
    }

    /** Launches the app and waits for the main screen with its first feed answer. */
    static Activity_Main startMain() throws Exception {
        AppStart.launch();
        AppStart.runUntil(6000, () -> AppStart.top() instanceof Activity_Main);
        AppStart.run(500);
        return (Activity_Main) AppStart.top();
    }

    static View issueItem(Activity main, String name) {
        ViewGroup groups = (ViewGroup) main.findViewById(R.id.issueScrollViewIssueContainer);
        for (int g = 0; g < groups.getChildCount(); g++) {
            ViewGroup grid = (ViewGroup) groups.getChildAt(g).findViewById(R.id.issueGridContainer);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                if (((TextView) grid.getChildAt(i).findViewById(R.id.issueGridItemDisplayName)).getText().toString().equals(name)) {
                    return grid.getChildAt(i);
                }
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Taps the item with this title in the options menu that the system built for the activity. */
    static void tapMenu(Activity activity, String title) throws Exception {
        Method panelState = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        panelState.setAccessible(true);
        Object panel = panelState.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
        Field menuField = panel.getClass().getDeclaredField("menu");
        menuField.setAccessible(true);
        Menu menu = (Menu) menuField.get(panel);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                AppStart.run(500);
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** The next activity the app asked for, as the system received it. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The page fragment the viewer shows. */
    static Fragment currentPage(Activity_IssueViewer viewer) {
        return ((Activity_IssueViewer.IssuePageAdapter) viewer.issueViewPager.getAdapter()).getFragment(viewer.issueViewPager.getCurrentItem());
    }

    /** Whether every thumbnail in the viewer's bar shows its image. */
    static boolean thumbnailsShown(Activity_IssueViewer viewer) {
        for (View thumbnail : viewer.thumbnailViews) {
            for (int image : new int[] {R.id.thumbnailImageView, R.id.thumbnailImageView1, R.id.thumbnailImageView2}) {
                if (thumbnail.findViewById(image) != null && ((ImageView) thumbnail.findViewById(image)).getDrawable() == null) {
                    return false;
                }
            }
        }
        return !viewer.thumbnailViews.isEmpty();
    }

    /** Taps the issue's action button and waits for the viewer to show its thumbnails. */
    static Activity_IssueViewer openIssue(Activity main, String name) throws Exception {
        issueItem(main, name).findViewById(R.id.issueGridItemActionButton).performClick();
        AppStart.runUntil(10000, () -> AppStart.top() instanceof Activity_IssueViewer && thumbnailsShown((Activity_IssueViewer) AppStart.top()));
        AppStart.run(300);
        return (Activity_IssueViewer) AppStart.top();
    }
}
