/*
 * Checks rules that can be driven without going through the main screen. These cover viewer page
 * labels and pager positions, bookmark identity, feed parsing and clearing app data. Issues are
 * built by hand and assigned directly onto the viewer or onto the DataCache singleton, so each
 * rule method is called in isolation. Because DataCache is shared, each test first points its
 * cacheDir or context at the test application.
 */
package com.jalrarel.soltelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

    /**
     * Sets only the type, page count, display name and publish time; every other Issue field keeps
     * its default.
     */
    static Issue issue(String documentType, int pages, String name, long published) {
        Issue issue = new Issue();
        issue.issueDocumentType = documentType;
        issue.issueTotalPages = pages;
        issue.issueDisplayName = name;
        issue.issuePublishDateTime = published;
        return issue;
    }

    @Test
    public void pageLabelsAndPagerPositionsFollowTheDocumentTypeAndOrientation() {
        Activity_IssueViewer viewer = new Activity_IssueViewer();
        viewer.issueItem = issue("magazine-no-inner-covers", 10, "", 0);
        List<String> labels = new ArrayList<String>();
        for (int page = 1; page <= 10; page++) {
            // For magazine-no-inner-covers, the first two and last two pages take cover labels,
            // while inner pages keep their own number: page 3 is "3". A plain magazine instead
            // numbers its inner pages from 1, as the viewer checks show.
            labels.add(viewer.getThumbName(page));
        }
        assertEquals(Arrays.asList("Cover", "C2", "3", "4", "5", "6", "7", "8", "C3", "C4"), labels);

        // In landscape, the 7-page brochure maps pages 1, 2, 3, 6 and 7 to positions 0, 0, 1, 2,
        // 3, which is (page-1)/2. The 12-page magazine maps pages 1, 3, 5 and 12 to 0, 1, 2, 6,
        // which is page/2, because its cover stands alone.
        viewer.isLandscape = true;
        viewer.issueItem = issue("brochure", 7, "", 0);
        assertEquals(Arrays.asList(0, 0, 1, 2, 3), Arrays.asList(viewer.getViewPageNumberFromPageNumber(1), viewer.getViewPageNumberFromPageNumber(2),
                viewer.getViewPageNumberFromPageNumber(3), viewer.getViewPageNumberFromPageNumber(6), viewer.getViewPageNumberFromPageNumber(7)));
        viewer.issueItem = issue("magazine", 12, "", 0);
        assertEquals(Arrays.asList(0, 1, 2, 6), Arrays.asList(viewer.getViewPageNumberFromPageNumber(1), viewer.getViewPageNumberFromPageNumber(3),
                viewer.getViewPageNumberFromPageNumber(5), viewer.getViewPageNumberFromPageNumber(12)));
    }

    @Test
    public void aBookmarkIsOneIssuePageWhoseDescriptionCanChange() {
        DataCache.getInstance().cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        Issue july = issue("magazine", 12, "Harbour Life", 100);
        Issue reprint = issue("magazine", 12, "Harbour Life", 200);
        // The same name with a different publish time counts as a different issue. Re-adding page
        // 5 of july keeps a single entry whose description becomes "second", which leaves two
        // bookmarks in all.
        DataCache.getInstance().addBookmark(july, 5, "first");
        DataCache.getInstance().addBookmark(july, 5, "second");
        DataCache.getInstance().addBookmark(reprint, 5, "");
        assertEquals(2, DataCache.getInstance().bookmarks.size());
        assertEquals("second", DataCache.getInstance().bookmarks.get(1).bookmarkDescription);
        assertTrue(DataCache.getInstance().isBookmarked("Harbour Life", 200, 5));
        // removeBookmark returns false when no bookmark matches (page 6) and true when one is
        // removed.
        assertFalse(DataCache.getInstance().removeBookmark("Harbour Life", 100, 6, true));
        assertTrue(DataCache.getInstance().removeBookmark("Harbour Life", 100, 5, true));
        assertFalse(DataCache.getInstance().isBookmarked("Harbour Life", 100, 5));
    }

    @Test
    public void aFeedIssueThatDoesNotParseEndsTheListingBeforeItAndStillReportsLoaded() throws Exception {
        // Port 0 lets the system pick a free port. The feed's second file has a string issueID and
        // no other fields, so it cannot be parsed.
        HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        feed.createContext("/", exchange -> {
            byte[] body = ("{\"totalPages\":1,\"files\":[{\"issueID\":1,\"issueProductID\":\"\",\"issueFileName\":\"a.pdf\",\"issueFileNameShort\":\"a\","
                    + "\"issueDisplayName\":\"Good\",\"issuePricing\":\"free\",\"issueAccess\":\"free\",\"issueFileSize\":1,\"issueTotalPages\":4,"
                    + "\"issueDocumentType\":\"brochure\",\"issueImage\":\"\",\"issueImageThumb\":\"\",\"issuePermission\":\"\",\"issuePublishDateTime\":\"5\","
                    + "\"issueAllowPreview\":\"no\",\"issuePreviewContent\":\"\",\"issuePagesURL\":\"\",\"issuePagesLowResURL\":\"\",\"issueThumbnailsURL\":\"\","
                    + "\"pageAspectRatio\":\"\"},{\"issueID\":\"two\"}]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feed.start();
        Context app = RuntimeEnvironment.getApplication();
        // Points the feed URL at the local server before loadFeed reads it.
        Config.getInstance().configArray.put("pdf_operation_url", "http://localhost:" + feed.getAddress().getPort());
        List<String> broadcasts = new ArrayList<String>();
        // Records every broadcast with the feed-loaded action; exactly one is expected even though
        // parsing fails part-way.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("SOLTELIO_FEED_LOADED"));
        DataCache.getInstance().context = app;
        DataCache.getInstance().loadFeed(1);
        AppStart.runUntil(3000, () -> !broadcasts.isEmpty());
        feed.stop(0);
        assertEquals(Arrays.asList("SOLTELIO_FEED_LOADED"), broadcasts);
        // Only the "Good" issue survives. Its empty pageAspectRatio reads back as 0.75.
        assertEquals(1, DataCache.getInstance().issueListing.size());
        assertEquals(0.75, DataCache.getInstance().issueListing.get(0).pageAspectRatio, 0);
    }

    @Test
    public void clearingAllDataKeepsOnlyTheLibFolder() throws Exception {
        File appData = RuntimeEnvironment.getApplication().getCacheDir().getParentFile();
        // && skips the second mkdirs if the first fails, and the assertion then fails.
        assertTrue(new File(appData, "lib/native").mkdirs() && new File(appData, "files/old").mkdirs());
        DataCache.getInstance().cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // clearAllData works on the parent of the cache directory: it deletes "files" with its
        // contents and leaves "lib" in place.
        DataCache.getInstance().clearAllData();
        assertTrue(new File(appData, "lib/native").exists());
        assertFalse(new File(appData, "files").exists());
    }
}
