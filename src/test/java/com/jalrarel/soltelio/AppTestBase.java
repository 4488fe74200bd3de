package com.jalrarel.soltelio;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import publisher.PublisherServer;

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

    /** Taps the issue's action button and waits for the viewer to load its thumbnails. */
    static Activity_IssueViewer openIssue(Activity main, String name) throws Exception {
        issueItem(main, name).findViewById(R.id.issueGridItemActionButton).performClick();
        AppStart.runUntil(5000, () -> AppStart.top() instanceof Activity_IssueViewer
                && ((Activity_IssueViewer) AppStart.top()).thumbnailsLoaded == ((Activity_IssueViewer) AppStart.top()).thumbnailViews.size()
                && ((Activity_IssueViewer) AppStart.top()).thumbnailsLoaded > 0);
        AppStart.run(600);
        return (Activity_IssueViewer) AppStart.top();
    }
}
