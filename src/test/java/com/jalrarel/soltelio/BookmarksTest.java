/*
 * Tests bookmarks in the issue viewer and in the main screen's bookmarks panel. It covers adding
 * one through the viewer's dialog, keeping it across a new process, removing it by a long press,
 * and the main panel's grouping and navigation. Rows are built through the list's adapter, so rows
 * that are not laid out still count.
 */
package com.jalrarel.soltelio;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksTest extends AppTestBase {

    /** Each row of a bookmarks list: its group header when shown, page label and description. */
    static List<String> rows(ListView list) {
        // One string per adapter position, in list order.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, whatever
            // the list's scroll state.
            View row = list.getAdapter().getView(i, null, list);
            View header = row.findViewById(R.id.issueGroupContainer);
            // The header container is visible only on the first row of an issue's group, so only
            // that row gets the "issue name: " prefix. For example, the second expected row, "Page
            // 5 Harbour", follows a row of the same issue and so has none.
            rows.add((header.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.issueGroupTextView)).getText() + ": " : "")
                    + ((TextView) row.findViewById(R.id.pageNumberTextView)).getText() + " " + ((TextView) row.findViewById(R.id.contentTextView)).getText());
        }
        return rows;
    }

    /**
     * Returns the visibility of the bookmark marker on the viewer's current page; the tests expect
     * VISIBLE while that page is bookmarked and GONE otherwise.
     */
    static int marker(Activity_IssueViewer viewer) {
        return currentPage(viewer).getView().findViewById(R.id.issuePageBookmark).getVisibility();
    }

    @Test
    public void viewerBookmarksThePageShowsAndListsItAndALongPressRemovesIt() throws Exception {
        Activity_IssueViewer viewer = openIssue(startMain(), "Harbour Life - November 2026");
        // After this tap and run, the bookmark lands on the page that the list later labels "Page
        // 3".
        viewer.thumbnailViews.get(4).performClick();
        AppStart.run(1000);
        viewer.bookmarksMenu.findViewById(R.id.addBookmarkButton).performClick();
        // The dialog's custom view is the EditText whose text becomes the bookmark's description.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Lighthouse");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.run(200);
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, marker(viewer));

        // The new process clears DataCache's static fields, so the marker and row seen afterwards
        // must come from stored data.
        AppStart.newProcess();
        viewer = openIssue(startMain(), "Harbour Life - November 2026");
        assertEquals(View.VISIBLE, marker(viewer));
        tapMenu(viewer, "Bookmarks");
        ListView list = (ListView) viewer.bookmarksMenu.findViewById(R.id.bookmarksListView);
        assertEquals(Arrays.asList("Page 3 Lighthouse"), rows(list));

        // The listener is called directly for position 0, and the confirmation dialog's positive
        // button then does the removal.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.run(200);
        assertEquals(0, list.getCount());
        // A single removal updates the list, DataCache and the current page's marker together.
        assertTrue(DataCache.getInstance().bookmarks.isEmpty());
        assertEquals(View.GONE, marker(viewer));
        assertEquals(View.VISIBLE, viewer.bookmarksMenu.findViewById(R.id.noBookmarksTextView).getVisibility());
    }

    @Test
    public void mainPanelGroupsBookmarksNewestIssueFirstAndOpensTheIssueAtThePage() throws Exception {
        Activity_Main main = startMain();
        tapMenu(main, "Bookmarks");
        assertTrue(main.bookmarksMenu.isMenuShowing());
        TextView empty = (TextView) main.bookmarksMenu.findViewById(R.id.noBookmarksTextView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("You currently have no items in your Bookmarks list", empty.getText().toString());
        // The second tap closes the panel, so the next open rebuilds it with the bookmarks added
        // below.
        tapMenu(main, "Bookmarks");

        // Indexes follow the main screen's order, so 2 and 5 are the issues that the expected rows
        // name.
        Issue november = DataCache.getInstance().issueListing.get(2);
        Issue september = DataCache.getInstance().issueListing.get(5);
        // The bookmarks are added as 7, 4, 3, yet the list puts the newer issue first and that
        // issue's pages in ascending order. Labels for this issue run two below the stored number
        // (7 shows as Page 5, 3 as Page 1), while the other issue's 4 stays Page 4.
        DataCache.getInstance().addBookmark(november, 7, "Harbour");
        // An empty description still gives a row, ending in a space after the page label.
        DataCache.getInstance().addBookmark(september, 4, "");
        DataCache.getInstance().addBookmark(november, 3, "Letter");
        tapMenu(main, "Bookmarks");
        ListView list = (ListView) main.bookmarksMenu.findViewById(R.id.bookmarksListView);
        assertEquals(Arrays.asList("Harbour Life - November 2026: Page 1 Letter", "Page 5 Harbour", "Harbour Life - September 2026: Page 4 "), rows(list));

        // Row 1 is the bookmark stored as page 7.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppStart.run(1500);
        Activity_IssueViewer viewer = (Activity_IssueViewer) AppStart.top();
        assertEquals("Harbour Life - November 2026", viewer.issueItem.issueDisplayName);
        // The pager index is one below the stored page number 7.
        assertEquals(6, viewer.issueViewPager.getCurrentItem());
        assertTrue(!main.bookmarksMenu.isMenuShowing());
    }
}
