/*
 * Opens issues in the viewer in portrait and landscape and checks pager positions, thumbnail
 * labels, page image URLs, and composed spread files in the cache directory. It also checks
 * offline handling and the index and bookmark panels. thumbnails reads labels only once all
 * thumbnail images show, joining a double thumbnail's two labels with "|", so each expected list
 * reads as one entry per pager position. The app's own Config is written out in full where it is
 * used, because the Robolectric Config annotation imported here has the same simple name.
 */
package com.jalrarel.soltelio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends AppTestBase {

    /** Each thumbnail's label, pairs joined by "|", once all their images show. */
    static List<String> thumbnails(Activity_IssueViewer viewer) {
        assertTrue(thumbnailsShown(viewer));
        List<String> labels = new ArrayList<String>();
        for (View thumbnail : viewer.thumbnailViews) {
            TextView single = (TextView) thumbnail.findViewById(R.id.thumbnailTextView);
            // A single-page thumbnail has thumbnailTextView; otherwise the two-label layout is
            // read.
            labels.add(single != null ? single.getText().toString()
                    : ((TextView) thumbnail.findViewById(R.id.thumbnailTextView1)).getText() + "|" + ((TextView) thumbnail.findViewById(R.id.thumbnailTextView2)).getText());
        }
        return labels;
    }

    static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void portraitShowsOnePagePerPositionAndReopensAtThePageRead() throws Exception {
        Activity_Main main = startMain();
        Activity_IssueViewer viewer = openIssue(main, "Harbour Life - November 2026");
        // Opening issue 107 caches it and creates the magazine_reader_cache folder.
        assertTrue(DataCache.getInstance().isIssueCached(107));
        assertTrue(new File(main.getCacheDir(), "magazine_reader_cache").exists());
        assertEquals(12, viewer.issueViewPager.getAdapter().getCount());
        // In portrait a magazine has one position per page, 12 in all. Inner pages are numbered
        // from 1, so page 3 is labelled "1".
        assertEquals(Arrays.asList("Cover", "C2", "1", "2", "3", "4", "5", "6", "7", "8", "C3", "C4"), thumbnails(viewer));
        Fragment_IssueSinglePage cover = (Fragment_IssueSinglePage) currentPage(viewer);
        assertTrue(cover.issuePageImageURL.endsWith("/files/demo/107/pages/1.jpg"));
        await(cover.issuePageImageView::isReady);

        // Thumbnail index 5 selects pager item 5, while issueItem.currentPage is 1-based and
        // becomes 6.
        viewer.thumbnailViews.get(5).performClick();
        AppStart.run(1000);
        assertEquals(5, viewer.issueViewPager.getCurrentItem());
        assertEquals(6, viewer.issueItem.currentPage);

        // Takes the top activity through pause, save, stop, restart and resume, and the pager must
        // keep position 5.
        AppStart.activities.get(AppStart.activities.size() - 1).pause().saveInstanceState(new Bundle()).stop().restart().resume();
        AppStart.run(1000);
        assertEquals(5, viewer.issueViewPager.getCurrentItem());
        await(((Fragment_IssueSinglePage) currentPage(viewer)).issuePageImageView::isReady);

        View bar = viewer.findViewById(R.id.thumbnailScrollViewOuterContainer);
        // The thumbnail bar hides on its own within 3000 ms. Each tap on the page then toggles it,
        // first to VISIBLE at alpha 1 and then back to GONE.
        AppStart.runUntil(3000, () -> bar.getVisibility() == View.GONE);
        assertEquals(View.GONE, bar.getVisibility());
        currentPage(viewer).getView().performClick();
        AppStart.run(500);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1f, bar.getAlpha(), 0f);
        currentPage(viewer).getView().performClick();
        AppStart.run(500);
        assertEquals(View.GONE, bar.getVisibility());

        // After a new process the row offers View Issue, and reopening the issue returns to
        // position 5, so the last page read outlives the process.
        AppStart.newProcess();
        main = startMain();
        assertEquals("Harbour Life - November 2026 [View Issue]", AppStart.shown(main).get(4));
        viewer = openIssue(main, "Harbour Life - November 2026");
        assertEquals(5, viewer.issueViewPager.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsCoversAlonePairsBetweenAndReadsComposedSpreadsBack() throws Exception {
        Activity_Main main = startMain();
        Activity_IssueViewer brochure = openIssue(main, "Autumn Brochure 2026");
        // A landscape brochure pairs from the cover onward. Its first spread is composed into the
        // cache file autumn_brochure_2026_page_1-2.
        assertEquals(Arrays.asList("Cover|2", "3|4", "5|6", "7|8"), thumbnails(brochure));
        assertTrue(currentPage(brochure) instanceof Fragment_IssueDoublePage);
        await(() -> new File(main.getCacheDir(), "autumn_brochure_2026_page_1-2").exists());
        brochure.onBackPressed();

        Activity_IssueViewer viewer = openIssue(main, "Harbour Life - November 2026");
        // A landscape magazine shows its cover and back cover alone and pairs the pages between
        // them.
        assertEquals(Arrays.asList("Cover", "C2|1", "2|3", "4|5", "6|7", "8|C3", "C4"), thumbnails(viewer));
        assertTrue(currentPage(viewer) instanceof Fragment_IssueSinglePage);
        // Labels run two behind page numbers because C2 is page 2, so the thumbnail "2|3" holds
        // pages 4 and 5. That gives currentPage 4 and the file harbour_2026_11_page_4-5.
        viewer.thumbnailViews.get(2).performClick();
        AppStart.run(1000);
        assertEquals(4, viewer.issueItem.currentPage);
        Fragment_IssueDoublePage spread = (Fragment_IssueDoublePage) currentPage(viewer);
        await(spread.issuePageImageView::isReady);
        assertEquals(1800, spread.issuePageImageView.getSWidth());
        assertTrue(new File(main.getCacheDir(), "harbour_2026_11_page_4-5").exists());
        viewer.onBackPressed();
        AppStart.run(500);

        // Both page images are removed from the image loader's disk and memory caches, and the
        // network is turned off. Reopening at position 2 must still show the spread, from the
        // composed file, without the no-internet message.
        for (String page : new String[] {spread.issuePageImageURL1, spread.issuePageImageURL2}) {
            DiskCacheUtils.removeFromCache(page, ImageLoader.getInstance().getDiskCache());
            MemoryCacheUtils.removeFromCache(page, ImageLoader.getInstance().getMemoryCache());
        }
        goOffline();
        viewer = openIssue(main, "Harbour Life - November 2026");
        assertEquals(2, viewer.issueViewPager.getCurrentItem());
        Fragment_IssueDoublePage cached = (Fragment_IssueDoublePage) currentPage(viewer);
        await(cached.issuePageImageView::isReady);
        assertEquals(View.GONE, cached.getView().findViewById(R.id.noInternetConnectionTextView).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void anOddPageMagazineEndsOnItsLastTwoPagesInLandscape() throws Exception {
        com.jalrarel.soltelio.Config.getInstance(RuntimeEnvironment.getApplication()).processConfig();
        com.jalrarel.soltelio.Config.getInstance().configArray.put("client_folder", "odd");
        Activity_IssueViewer viewer = openIssue(startMain(), "Harbour Life - Special 2026");
        // With 11 pages the last position pairs C3 with C4, so the final spread ends on page 11.
        assertEquals(Arrays.asList("Cover", "C2|1", "2|3", "4|5", "6|7", "C3|C4"), thumbnails(viewer));
        viewer.thumbnailViews.get(5).performClick();
        AppStart.run(1000);
        Fragment_IssueDoublePage last = (Fragment_IssueDoublePage) currentPage(viewer);
        assertTrue(last.issuePageImageURL2.endsWith("/pages/11.jpg"));
        await(last.issuePageImageView::isReady);
    }

    @Test
    @Config(qualifiers = "land")
    public void failedPageDownloadsShowTheMessageAndSpreadsPagedAwayBeforeTheirLookupDoNoHarm() throws Exception {
        Activity_IssueViewer viewer = openIssue(startMain(), "Harbour Life - November 2026");
        // With the server stopped, positions 4 and 6 each show the no-internet message and hide
        // the page container.
        server.stop();
        for (int thumbnail : new int[] {4, 6}) {
            viewer.thumbnailViews.get(thumbnail).performClick();
            AppStart.run(1000);
            View page = currentPage(viewer).getView();
            await(() -> page.findViewById(R.id.noInternetConnectionTextView).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, page.findViewById(R.id.issuePageContainer).getVisibility());
        }

        // Jumps to position 2 and straight back to 0 without running in between; the spread left
        // before its lookup completes must leave the pager on 0.
        viewer.issueViewPager.setCurrentItem(2, false);
        viewer.issueViewPager.setCurrentItem(0, false);
        AppStart.run(1000);
        assertEquals(0, viewer.issueViewPager.getCurrentItem());
        // Puts a running server back into the shared field.
        server = AppStart.startServer();
    }

    @Test
    public void pagesAreLowResWhenHighQualityIsOffAndMissingPagesNeedTheNetwork() throws Exception {
        Activity_Main main = startMain();
        // With high quality off, page URLs use the lowres folder instead of pages.
        main.getSharedPreferences("SolteLio - Magazine Reader", Context.MODE_PRIVATE).edit().putBoolean("highImageQuality", false).commit();
        Activity_IssueViewer viewer = openIssue(main, "Winter Brochure 2026");
        assertTrue(((Fragment_IssueSinglePage) currentPage(viewer)).issuePageImageURL.endsWith("/files/demo/109/lowres/1.jpg"));
        viewer.onBackPressed();
        AppStart.run(500);

        goOffline();
        // Opening an uncached issue while offline shows the no-internet message on the page and a
        // toast.
        issueItem(main, "Harbour Life - September 2026").findViewById(R.id.issueGridItemActionButton).performClick();
        AppStart.run(1000);
        viewer = (Activity_IssueViewer) AppStart.top();
        View page = currentPage(viewer).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.noInternetConnectionTextView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.issuePageContainer).getVisibility());
        assertEquals("No internet connection detected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "land")
    public void indexAndBookmarkPanelsJumpToTheSpreadHoldingThePage() throws Exception {
        Activity_Main main = startMain();
        Activity_IssueViewer viewer = openIssue(main, "Harbour Life - November 2026");
        tapMenu(viewer, "Issue Contents");
        assertTrue(viewer.indexMenu.isMenuShowing());
        // The index panel's header reads "Issue Contents", and each row joins its page-number text
        // with its content text.
        assertEquals("Issue Contents", ((TextView) viewer.indexMenu.findViewById(R.id.dateGroupTextView)).getText().toString());
        ListView index = (ListView) viewer.indexMenu.findViewById(R.id.indexListView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < index.getCount(); i++) {
            View row = index.getAdapter().getView(i, null, index);
            rows.add(((TextView) row.findViewById(R.id.pageNumberTextView)).getText() + " " + ((TextView) row.findViewById(R.id.contentTextView)).getText());
        }
        ImageView thumbnail = (ImageView) index.getChildAt(0).findViewById(R.id.imageView);
        // Waits until the first row's image view switches to CENTER_CROP.
        await(() -> thumbnail.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        assertEquals(Arrays.asList("Page 1 Editor's letter", "Page 3 Lighthouse keepers", "Page 8 What's on"), rows);

        // The "Page 3" row closes the panel and lands on position 2, the spread labelled "2|3".
        index.performItemClick(index.getChildAt(1), 1, 1);
        AppStart.run(1500);
        assertFalse(viewer.indexMenu.isMenuShowing());
        assertEquals(2, viewer.issueViewPager.getCurrentItem());

        // A bookmark on page 11 (C3) jumps to position 5, the spread labelled "8|C3".
        DataCache.getInstance().addBookmark(viewer.issueItem, 11, "");
        tapMenu(viewer, "Bookmarks");
        ListView bookmarks = (ListView) viewer.bookmarksMenu.findViewById(R.id.bookmarksListView);
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
        AppStart.run(1500);
        assertEquals(5, viewer.issueViewPager.getCurrentItem());
    }
}
