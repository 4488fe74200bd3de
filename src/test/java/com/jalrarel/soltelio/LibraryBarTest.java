/*
 * Tests the library bar on the main screen. It stays hidden until an issue is downloaded, opens
 * and closes on a tap, follows a drag and snaps open on release, and in remove mode deletes an
 * issue's cached files and bookmarks. Touches are built MotionEvents sent straight to the bar, and
 * AppStart.run drives the animations between them.
 */
package com.jalrarel.soltelio;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryBarTest extends AppTestBase {

    /**
     * Sends a single-pointer event at x 10 and the given y, with its down time and event time both
     * set to now, through the view's normal touch dispatch. The event is recycled afterwards
     * because obtain takes it from a shared pool.
     */
    static void touch(View view, int action, int y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void downloadedIssuesFillTheBarWhichOpensOnATapAndFollowsADrag() throws Exception {
        Activity_Main main = startMain();
        View outer = main.findViewById(R.id.libraryOuterContainer);
        assertEquals(View.GONE, outer.getVisibility());
        // Opening the issue downloads it; backing out returns to the main screen, which then shows
        // the bar.
        openIssue(main, "Harbour Life - November 2026").onBackPressed();
        AppStart.run(1000);
        assertEquals(View.VISIBLE, outer.getVisibility());
        ViewGroup items = (ViewGroup) main.findViewById(R.id.libraryItemsContainer);
        assertEquals(1, items.getChildCount());
        assertEquals("Harbour Life - November 2026", ((TextView) items.getChildAt(0).findViewById(R.id.issueGridItemDisplayName)).getText().toString());

        View bar = main.findViewById(R.id.libraryBar);
        // A down and an up at the same y count as a tap.
        touch(bar, MotionEvent.ACTION_DOWN, 400);
        touch(bar, MotionEvent.ACTION_UP, 400);
        AppStart.run(600);
        // The open height depends on the layout, so it is recorded here and compared again after
        // the drag.
        int open = outer.getHeight();
        assertTrue(open > 100);
        assertEquals(0.75f, main.findViewById(R.id.libraryBackground).getAlpha(), 0.01f);
        touch(bar, MotionEvent.ACTION_DOWN, 400);
        touch(bar, MotionEvent.ACTION_UP, 400);
        AppStart.run(600);
        // Closed means a height of 1, not 0.
        assertEquals(1, outer.getHeight());

        touch(bar, MotionEvent.ACTION_DOWN, 400);
        // The finger moves from y 400 to 340, 60 pixels up. The closed height of 1 plus 60 gives
        // the 61 asserted below, so the bar's height follows the finger one to one.
        touch(bar, MotionEvent.ACTION_MOVE, 380);
        touch(bar, MotionEvent.ACTION_MOVE, 340);
        AppStart.run(100);
        assertEquals(61, outer.getHeight());
        touch(bar, MotionEvent.ACTION_UP, 340);
        AppStart.run(600);
        // On release the bar snaps to the full open height recorded earlier, not to the dragged
        // height.
        assertEquals(open, outer.getHeight());
    }

    @Test
    @Config(qualifiers = "land")
    public void removeModeDeletesAnIssuesPagesThumbnailsSpreadsAndBookmarks() throws Exception {
        Activity_Main main = startMain();
        Activity_IssueViewer viewer = openIssue(main, "Harbour Life - November 2026");
        DataCache.getInstance().addBookmark(viewer.issueItem, 3, "");
        // The URL templates hold '#' where the page number goes; page 1 and thumbnail 2 are
        // expected in the image loader's disk cache after opening.
        String page = viewer.issueItem.issuePagesURL.replace("#", "1");
        String thumbnail = viewer.issueItem.issueThumbnailsURL.replace("#", "2");
        File spread = new File(main.getCacheDir(), "harbour_2026_11_page_2-3");
        assertNotNull(DiskCacheUtils.findInCache(page, ImageLoader.getInstance().getDiskCache()));
        assertNotNull(DiskCacheUtils.findInCache(thumbnail, ImageLoader.getInstance().getDiskCache()));
        // The spread is written in the background, so the test waits for it instead of checking at
        // once.
        await(spread::exists);
        viewer.onBackPressed();
        AppStart.run(500);

        tapMenu(main, "Remove");
        // Index 4 is the downloaded issue's row, after the first header, its two issues and the
        // second header. In remove mode that row's button reads Remove, while a button of an issue
        // that is not downloaded becomes INVISIBLE and keeps its space.
        assertEquals("Harbour Life - November 2026 [Remove]", AppStart.shown(main).get(4));
        assertEquals(View.INVISIBLE, issueItem(main, "Winter Brochure 2026").findViewById(R.id.issueGridItemActionButton).getVisibility());

        issueItem(main, "Harbour Life - November 2026").findViewById(R.id.issueGridItemActionButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to remove 'Harbour Life - November 2026'?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.run(1000);
        // Confirming removes the page and thumbnail cache entries and the spread file, clears the
        // bookmarks, and hides the bar because no downloaded issue is left.
        assertNull(DiskCacheUtils.findInCache(page, ImageLoader.getInstance().getDiskCache()));
        assertNull(DiskCacheUtils.findInCache(thumbnail, ImageLoader.getInstance().getDiskCache()));
        assertTrue(!spread.exists());
        assertTrue(DataCache.getInstance().bookmarks.isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.libraryOuterContainer).getVisibility());

        // A second tap leaves remove mode, and the issue is offered for download again.
        tapMenu(main, "Remove");
        assertEquals("Harbour Life - November 2026 [Download]", AppStart.shown(main).get(4));
    }
}
