/*
 * Tests the main screen's issue list against the local publisher server: the first feed page
 * grouped by month, load more and refresh, connection failures, the loading overlay, and what
 * survives a new process. Each test starts from AppTestBase's fresh process and running server.
 * The last test stops that server and starts a new one, so the @After step still has a running
 * server to stop.
 */
package com.jalrarel.soltelio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest extends AppTestBase {

    @Test
    public void listsFirstFeedPageGroupedByMonth() throws Exception {
        List<Intent> feedsLoaded = new ArrayList<Intent>();
        // The receiver is registered before launch, so every feed-loaded broadcast from the start
        // is counted; one extra second of running still yields exactly one.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                feedsLoaded.add(intent);
            }
        }, new IntentFilter("SOLTELIO_FEED_LOADED"));
        Activity_Main main = startMain();
        AppStart.run(1000);
        assertEquals(1, feedsLoaded.size());
        // Each month header is followed by its issues. The trailing "load more" row is a group
        // without a date header, which makes 11 lines for the first page.
        assertEquals(Arrays.asList(
                "December 2026", "Winter Brochure 2026 [Download]", "Harbour Life - December 2026 [Purchase]",
                "November 2026", "Harbour Life - November 2026 [Download]",
                "October 2026", "Autumn Brochure 2026 [Download]", "Harbour Life - October 2026 [Purchase]",
                "September 2026", "Harbour Life - September 2026 [Download]",
                "load more"), AppStart.shown(main));

        // A free issue's Download button opens the viewer directly; after backing out, the same
        // row reads View Issue.
        issueItem(main, "Winter Brochure 2026").findViewById(R.id.issueGridItemActionButton).performClick();
        AppStart.run(1000);
        assertTrue(AppStart.top() instanceof Activity_IssueViewer);
        AppStart.top().onBackPressed();
        AppStart.run(500);
        assertEquals("Winter Brochure 2026 [View Issue]", AppStart.shown(main).get(1));
    }

    @Test
    public void loadMoreAppendsNextPageAndRefreshReloadsFirst() throws Exception {
        Activity_Main main = startMain();
        main.findViewById(R.id.loadMoreBar).performClick();
        // Fifteen lines means the first page's ten plus five new ones. The load more row is no
        // longer last, so indexes 10 to 14 are the appended months.
        await(() -> AppStart.shown(main).size() == 15);
        List<String> all = AppStart.shown(main);
        assertEquals(Arrays.asList("August 2026", "Summer Brochure 2026 [Download]", "Harbour Life - August 2026 [Purchase]",
                "July 2026", "Harbour Life - July 2026 [Download]"), all.subList(10, all.size()));

        tapMenu(main, "Refresh");
        // Refresh drops the appended page, leaving the first page's 11 lines with load more back
        // at index 10.
        await(() -> AppStart.shown(main).size() == 11);
        assertEquals("load more", AppStart.shown(main).get(10));
    }

    @Test
    public void connectionErrorsShowAToastAndNoOverlay() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app must not show the overlay; it stays on the main screen
        // with a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity main = startMain();
        assertEquals("A connection error occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(main instanceof Activity_Main);
        // A null static instance means no loading overlay is alive.
        assertNull(Activity_LoadingOverlay.instance);

        AppStart.newProcess();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The toast is reset so the assertion below sees a toast from this second start, not the
        // first one.
        ShadowToast.reset();
        // newProcess cleared Config's statics, so the config is loaded again before one entry is
        // overridden.
        Config.getInstance(RuntimeEnvironment.getApplication()).processConfig();
        // The network is up but the feed request itself now fails, and the same toast is expected.
        Config.getInstance().configArray.put("client_folder", "unknown");
        main = startMain();
        assertEquals("A connection error occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(main instanceof Activity_Main);
        assertNull(Activity_LoadingOverlay.instance);
    }

    @Test
    public void overlayShowsWhileTheFeedLoadsAndIgnoresBack() throws Exception {
        // Port 0 picks a free port. Nothing ever reads from or answers on this socket, so the feed
        // request hangs and the overlay stays up.
        ServerSocket silentServer = new ServerSocket(0);
        // This is set before launch so the first feed request goes to the silent socket.
        Config.getInstance().configArray.put("pdf_operation_url", "http://localhost:" + silentServer.getLocalPort());
        AppStart.launch();
        AppStart.run(3500);
        Activity overlay = AppStart.top();
        assertTrue(overlay instanceof Activity_LoadingOverlay);
        assertEquals("Fetching Issues", Activity_LoadingOverlay.loadingOverlayInfoText.getText().toString());
        // Back is ignored while the feed is loading.
        overlay.onBackPressed();
        assertFalse(overlay.isFinishing());

        // Closing the socket ends the pending request; the overlay then finishes and the main
        // screen is on top.
        silentServer.close();
        AppStart.run(1000);
        assertTrue(overlay.isFinishing());
        assertTrue(AppStart.top() instanceof Activity_Main);
    }

    @Test
    public void listingAndDownloadsComeBackOnTheNextStartAndAFirstLaunchClearsOldData() throws Exception {
        // A leftover file in the cache directory shows whether a start clears old data.
        File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stale");
        assertTrue(stale.createNewFile());
        Activity_Main main = startMain();
        // The first launch deletes it.
        assertFalse(stale.exists());
        issueItem(main, "Harbour Life - November 2026").findViewById(R.id.issueGridItemActionButton).performClick();
        AppStart.run(1000);

        AppStart.newProcess();
        // With the server stopped, the next start cannot reach the feed and has to show what was
        // stored.
        server.stop();
        assertTrue(stale.createNewFile());
        main = startMain();
        // Not a first launch, so the cache directory is left alone.
        assertTrue(stale.exists());
        assertEquals("A connection error occurred", ShadowToast.getTextOfLatestToast());
        // The stored listing returns without the load more row, and the downloaded issue reads
        // View Issue.
        assertEquals(Arrays.asList(
                "December 2026", "Winter Brochure 2026 [Download]", "Harbour Life - December 2026 [Purchase]",
                "November 2026", "Harbour Life - November 2026 [View Issue]",
                "October 2026", "Autumn Brochure 2026 [Download]", "Harbour Life - October 2026 [Purchase]",
                "September 2026", "Harbour Life - September 2026 [Download]"), AppStart.shown(main));
        server = AppStart.startServer();
    }
}
