package com.jalrarel.soltelio;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity responsible for displaying a single issue and its contents.
 *
 * Within this activity, an auto-hiding scrollview at the bottom of the screen provide thumbnails
 * for users to navigate directly to specific pages within the issue.
 *
 * This activity can also be invoked with a default page to set the lateral ViewPager to a specific
 * position upon loading.
 *
 * We utilize the "onMenuItemSelected" function to support the up-facing action bar arrow.
 */
public class Activity_IssueViewer extends FragmentActivity {

    public ArrayList<View> thumbnailViews;
    public HorizontalScrollView thumbnailScrollView;
    public ViewPager issueViewPager;
    public IssuePageAdapter issueSinglePageAdapter;
    public IssuePageAdapter issueDoublePageAdapter;
    public ListAdapter_Index listAdapterIndex;
    public Issue issueItem = null;
    public boolean isLandscape;
    public double deviceScreenWidth;
    public boolean highImageQuality = true;
    public String issuePagesURLToUse = "";
    public int thumbnailsLoaded = 0;
    public SlidingMenu bookmarksMenu = null;
    public SlidingMenu indexMenu = null;
    public MenuItem bookmarksMenuItem;
    public MenuItem indexMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_viewer);

        //Grab some shared preferences
        String spName = "SolteLio - " + Config.getInstance().configArray.get("app_display_name");
        // The preferences file is named after the app display name.
        SharedPreferences sp = this.getSharedPreferences(spName, MODE_PRIVATE);
        if (sp.contains("highImageQuality")) {
            // Without a stored preference, full-resolution page images are used.
            highImageQuality = sp.getBoolean("highImageQuality", true);
        }

        //Pick up the issue from the intent
        int issueID = getIntent().getIntExtra("issueID", 0);
        int defaultPage = getIntent().getIntExtra("defaultPage", 0);
        // getIntExtra returns 0 when the extra is absent, so 0 means no issue. Returning stops
        // onCreate before any view setup.
        if (issueID == 0) {
            Toast.makeText(this, "An error occurred loading the issue", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        //Pull the current instance of the issue out of cache, if it exists
        for (Issue tIssue : DataCache.getInstance().cachedIssues) {
            // An issue already in cachedIssues is reused, so its stored currentPage carries over.
            if (tIssue.issueID == issueID) {
                issueItem = tIssue;
                break;
            }
        }
        if (issueItem == null) { //If it doesn't exist, we add it from the listing cache
            for (Issue tIssue : DataCache.getInstance().issueListing) {
                if (tIssue.issueID == issueID) {
                    // addCachedIssue returns the index of the stored entry, and the entry at that
                    // index is used from here on.
                    int cachedIndex = DataCache.getInstance().addCachedIssue(tIssue);
                    issueItem = DataCache.getInstance().cachedIssues.get(cachedIndex);
                    break;
                }
            }
        }

        //If a default page is provided, set the current page to show in the view pager
        if (defaultPage > 0 && issueItem != null) {
            // defaultPage is one-based; 0 keeps the page already stored on the cached issue.
            issueItem.currentPage = defaultPage;
        }

        //Log with Analytics (if enabled)
        Analytics.getInstance().trackIssueOpened(issueItem);

        //Setup the view pager
        issueViewPager = (ViewPager)findViewById(R.id.issuePager);

        //Figure out if we are in landscape mode
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display mDisplay = getWindowManager().getDefaultDisplay();
        mDisplay.getMetrics(displayMetrics);
        deviceScreenWidth = displayMetrics.widthPixels;
        isLandscape = false;
        // Orientation is decided once, from the screen size. The adapter choice, thumbnail layout
        // and page mapping all follow from it.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            isLandscape = true;
        }

        //Setup the bookmarks sliding menu
        if (Config.getInstance().configArray.get("bookmarks_panel").equals("YES")) { //Check if the bookmarks panel is enabled in the config
            bookmarksMenu = SlidingMenu_Bookmarks.attachBookmarksMenu(this, issueItem);

            //Setup the listener for when the bookmarks menu is closed
            bookmarksMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
                @Override
                public void onClose() {
                    // bookmarksMenuItem is created in onCreateOptionsMenu under the same config
                    // check, so it exists whenever this menu does.
                    bookmarksMenuItem.setIcon(R.drawable._menu_bookmark_icon_inactive);
                }
            });

            //Setup the bookmarks listener
            final ListView bookmarksListView = (ListView)bookmarksMenu.findViewById(R.id.bookmarksListView);
            bookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    Bookmark selectedBookmark = ListAdapter_Bookmarks.getInstance().getItem(position);
                    bookmarksMenu.showContent(); //Show the content area
                    // The pager position holding the bookmarked page in this orientation.
                    issueViewPager.setCurrentItem(getViewPageNumberFromPageNumber(selectedBookmark.bookmarkPageNumber), true); //jump to the bookmarked page
                }
            });
        }

        //Check if the issue contains an index and add the index menu if it does
        if (!issueItem.issueIndexContent.isEmpty()) {
            //We have an index, add the menu item
            int resizeQty = 4;
            if (DataCache.getInstance().isPhone) { resizeQty = 10; }
            // A quarter of the screen width, or a tenth on phones: a 1080px wide phone gives
            // 108px.
            int leftOffSetX = (int)Math.round((double) displayMetrics.widthPixels / resizeQty);

            indexMenu = new SlidingMenu(this);
            indexMenu.setMode(SlidingMenu.LEFT);
            indexMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            indexMenu.setShadowWidth(convertDipToPx(5));
            indexMenu.setShadowDrawable(R.drawable._gradient_left);
            indexMenu.setBehindOffset(leftOffSetX);
            indexMenu.setFadeDegree(0.9f);
            indexMenu.setFadeEnabled(true);
            indexMenu.setBehindScrollScale(0.075f);
            indexMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            indexMenu.setMenu(R.layout.slidingmenu_index);

            //Close listener
            indexMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
                @Override
                public void onClose() {
                    // indexMenuItem is created in onCreateOptionsMenu under the same non-empty
                    // index check as this menu.
                    indexMenuItem.setIcon(R.drawable._menu_list_icon_inactive);
                }
            });

            //Setup the index list adapter
            listAdapterIndex = new ListAdapter_Index(this, issueItem, getResources().getDisplayMetrics().density);
            ListView indexListView = (ListView)indexMenu.findViewById(R.id.indexListView);
            indexListView.setAdapter(listAdapterIndex);
            indexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    HashMap<String, String> selectedPageMap = listAdapterIndex.getItem(position);
                    Map.Entry<String, String> selectedPageEntry = selectedPageMap.entrySet().iterator().next();
                    // Each index entry's first key is its page number as text; a non-numeric key
                    // makes parseInt throw.
                    int selectedPageNumber = Integer.parseInt(selectedPageEntry.getKey());
                    issueViewPager.setCurrentItem(getViewPageNumberFromPageNumber(selectedPageNumber), true); //jump to the selected index page
                    indexMenu.showContent(); //close the menu
                }
            });

            //Setup the group title
            TextView dateGroupTextView = (TextView) indexMenu.findViewById(R.id.dateGroupTextView);
            dateGroupTextView.setText(Config.getInstance().configArray.get("index_panel_title"));
            dateGroupTextView.setTextColor(Color.parseColor(Config.getInstance().configArray.get("group_bar_text_color")));
        }

        //Figure out the image url to use
        if (highImageQuality) {
            // "#" in the chosen URL is replaced by the page number in IssuePageAdapter.getItem.
            issuePagesURLToUse = issueItem.issuePagesURL;
        } else {
            issuePagesURLToUse = issueItem.issuePagesLowResURL;
        }

        //Set the title in the action bar
        setTitle(issueItem.issueDisplayName);

        //Setup the two ViewPager adapters
        issueSinglePageAdapter = new IssuePageAdapter(getSupportFragmentManager(), false, issueItem.issueDocumentType);
        // Both adapters are built, but only the one matching isLandscape is attached below.
        issueDoublePageAdapter = new IssuePageAdapter(getSupportFragmentManager(), true, issueItem.issueDocumentType);

        //Setup thumbnail scrollview
        LinearLayout thumbnailScrollViewContainer = (LinearLayout)findViewById(R.id.thumbnailScrollViewContainer);
        thumbnailScrollView = (HorizontalScrollView)findViewById(R.id.thumbnailScrollView);
        thumbnailViews = new ArrayList<View>();

        //Add thumbnails into the scrollview once layout fully loaded
        ViewTreeObserver viewTreeObserver = thumbnailScrollViewContainer.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removed first so the thumbnails are built only on the first layout pass; any
                // later layout would otherwise add a second set.
                thumbnailScrollViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The measured height is only known after layout, which is why this runs in a
                // layout listener.
                int thumbnailContainerHeight = thumbnailScrollViewContainer.getMeasuredHeight();
                double newHeight = (thumbnailContainerHeight - convertDipToPx(25));
                // Each thumbnail is as tall as the container, and its width is the page aspect
                // ratio times the height less 25dp. At 200px height, density 2 and an aspect ratio
                // of 0.75: (200 - 50) * 0.75 = 112.5, rounded to 113px. A double thumbnail is
                // 226px wide.
                int thumbnailContainerWidth =  (int)Math.round(issueItem.pageAspectRatio * newHeight);
                LinearLayout.LayoutParams thumbnailSingleLayout = new LinearLayout.LayoutParams(thumbnailContainerWidth, thumbnailContainerHeight);
                thumbnailSingleLayout.setMargins(0, 0, convertDipToPx(10), 0);
                LinearLayout.LayoutParams thumbnailDoubleLayout = new LinearLayout.LayoutParams(thumbnailContainerWidth * 2, thumbnailContainerHeight);
                thumbnailDoubleLayout.setMargins(0, 0, convertDipToPx(10), 0);

                // The landscape layouts mirror IssuePageAdapter.getCount and getItem position by
                // position. For a document type other than the three handled here, no thumbnails
                // are added in landscape.
                if (isLandscape) {
                    if (issueItem.issueDocumentType.equals("magazine") || issueItem.issueDocumentType.equals("magazine-no-inner-covers")) {
                        //Add the first thumbnail separately (cover image) - single
                        View tempFirstThumbnailView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.issue_thumbnail_single, thumbnailScrollViewContainer, false);
                        TextView thumbnailFirstTextView = (TextView)tempFirstThumbnailView.findViewById(R.id.thumbnailTextView);
                        thumbnailFirstTextView.setText(getThumbName(1));
                        tempFirstThumbnailView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tappedThumbnail(v);
                            }
                        });
                        thumbnailViews.add(tempFirstThumbnailView);
                        thumbnailScrollViewContainer.addView(tempFirstThumbnailView);
                        tempFirstThumbnailView.setLayoutParams(thumbnailSingleLayout);

                        //Add the double pages of thumbnails, bar the cover and back cover
                        for (int i = 1; i < issueItem.issueTotalPages - 1; i+=2) {
                            // Each pass adds pages i+1 and i+2 and stops before the back cover.
                            // With 10 pages, i runs 1, 3, 5, 7 for the pairs 2-3 up to 8-9. With
                            // the two covers that makes 6 thumbnails, matching the 6 pager
                            // positions. With an odd total the last pass adds the last two pages,
                            // so there is no back cover alone: 11 pages end on the pair 10-11.
                            View tempThumbnailView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.issue_thumbnail_double, thumbnailScrollViewContainer, false);
                            TextView thumbnailTextView1 = (TextView)tempThumbnailView.findViewById(R.id.thumbnailTextView1);
                            TextView thumbnailTextView2 = (TextView)tempThumbnailView.findViewById(R.id.thumbnailTextView2);
                            thumbnailTextView1.setText(getThumbName(i + 1));
                            thumbnailTextView2.setText(getThumbName(i + 2));
                            tempThumbnailView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) { tappedThumbnail(v); }
                            });
                            thumbnailViews.add(tempThumbnailView);
                            thumbnailScrollViewContainer.addView(tempThumbnailView);
                            tempThumbnailView.setLayoutParams(thumbnailDoubleLayout);
                        }

                        //Add the last back cover thumbnail - single
                        if (issueItem.issueTotalPages % 2 == 0) {
                            View tempLastThumbnailView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.issue_thumbnail_single, thumbnailScrollViewContainer, false);
                            TextView thumbnailLastTextView = (TextView)tempLastThumbnailView.findViewById(R.id.thumbnailTextView);
                            thumbnailLastTextView.setText(getThumbName(issueItem.issueTotalPages));
                            tempLastThumbnailView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) { tappedThumbnail(v); }
                            });
                            thumbnailViews.add(tempLastThumbnailView);
                            thumbnailScrollViewContainer.addView(tempLastThumbnailView);
                            tempLastThumbnailView.setLayoutParams(thumbnailSingleLayout);
                        }
                    } else if (issueItem.issueDocumentType.equals("brochure")) {
                        //Add the thumbnails in a double list format
                        for (int i = 0; i <= issueItem.issueTotalPages; i+=2) {
                            // Pairs are 1-2, 3-4 and so on. An odd total ends with a single
                            // thumbnail for the last page, and an even total ends at the break. 5
                            // pages give 1-2, 3-4 and 5; 4 pages give 1-2 and 3-4.
                            if (i + 1 <= issueItem.issueTotalPages) {
                                if (i + 2 <= issueItem.issueTotalPages) {
                                    //Double pages
                                    View tempThumbnailView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.issue_thumbnail_double, thumbnailScrollViewContainer, false);
                                    TextView thumbnailTextView1 = (TextView)tempThumbnailView.findViewById(R.id.thumbnailTextView1);
                                    TextView thumbnailTextView2 = (TextView)tempThumbnailView.findViewById(R.id.thumbnailTextView2);
                                    thumbnailTextView1.setText(getThumbName(i + 1));
                                    thumbnailTextView2.setText(getThumbName(i + 2));
                                    tempThumbnailView.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) { tappedThumbnail(v); }
                                    });
                                    thumbnailViews.add(tempThumbnailView);
                                    thumbnailScrollViewContainer.addView(tempThumbnailView);
                                    tempThumbnailView.setLayoutParams(thumbnailDoubleLayout);
                                } else {
                                    //Single page
                                    View tempLastThumbnailView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.issue_thumbnail_single, thumbnailScrollViewContainer, false);
                                    TextView thumbnailLastTextView = (TextView)tempLastThumbnailView.findViewById(R.id.thumbnailTextView);
                                    thumbnailLastTextView.setText(getThumbName(issueItem.issueTotalPages));
                                    tempLastThumbnailView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) { tappedThumbnail(v); }
                                    });
                                    thumbnailViews.add(tempLastThumbnailView);
                                    thumbnailScrollViewContainer.addView(tempLastThumbnailView);
                                    tempLastThumbnailView.setLayoutParams(thumbnailSingleLayout);
                                }
                            } else {
                                //We've run out of pages, so break
                                break;
                            }
                        }
                    }
                } else {
                    //Single list format
                    for (int i = 0; i < issueItem.issueTotalPages; i++) {
                        View tempThumbnailView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.issue_thumbnail_single, thumbnailScrollViewContainer, false);
                        TextView thumbnailTextView = (TextView)tempThumbnailView.findViewById(R.id.thumbnailTextView);
                        thumbnailTextView.setText(getThumbName(i + 1));
                        tempThumbnailView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) { tappedThumbnail(v); }
                        });
                        thumbnailViews.add(tempThumbnailView);
                        thumbnailScrollViewContainer.addView(tempThumbnailView);
                        tempThumbnailView.setLayoutParams(thumbnailSingleLayout);
                    }
                }

                // Starts the load chain at the shared counter, which is 0 on the first build.
                loadThumbnailImage(thumbnailsLoaded);
            }
        });

        //Show the relevant view pager adapter
        if (isLandscape) {
            issueViewPager.setAdapter(issueDoublePageAdapter);
        } else {
            issueViewPager.setAdapter(issueSinglePageAdapter);
        }

        //Setup a listener for when the user swipes the view pager
        issueViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of exactly 0 means the pager rests on that position. The page is
                // therefore recorded once it settles rather than on every scroll frame.
                if (positionOffset == 0) {
                    setCurrentPage(position);
                }
            }

            @Override
            public void onPageSelected(int position) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    /**
     * Records the page being shown for the supplied ViewPager position
     *
     * Called when the ViewPager settles on a page and after the activity resumes.
     *
     * Internally works out what the new page number is for an issue, and updates the
     * issueItem.currentPage parameter declared for that issue (whilst taking into account for
     * matching specific page numbers with those of portrait/landscape mode).
     *
     * Also sets the thumbnail scrollview position accordingly to the new page being viewed.
     *
     * Also saves the latest set of DataCache to disk (after a brief 500ms delay).
     *
     * @param newCurrentViewPage    The current page in the ViewPager with the change applied
     */
    public void setCurrentPage(int newCurrentViewPage) {
        if (isLandscape) {
            if (issueItem.issueDocumentType.equals("magazine") || issueItem.issueDocumentType.equals("magazine-no-inner-covers")) {
                // In landscape a magazine's first and last pager positions hold the single covers,
                // and every position between holds a pair starting on an even page. With 10 pages
                // the pager has 6 positions: position 0 records page 1, position 2 records page 4
                // (pages 4-5) and position 5 records page 10.
                if (newCurrentViewPage == 0) {
                    issueItem.currentPage = 1;
                } else if (newCurrentViewPage == issueDoublePageAdapter.getCount() - 1) {
                    issueItem.currentPage = issueItem.issueTotalPages;
                } else {
                    issueItem.currentPage = newCurrentViewPage * 2;
                }
            } else if(issueItem.issueDocumentType.equals("brochure")) {
                // Brochure spreads start on odd pages, so position 2 records page 5 (pages 5-6).
                issueItem.currentPage = (newCurrentViewPage * 2) + 1;
            }
        } else {
            // Portrait positions are zero-based pages, so position 0 is page 1.
            issueItem.currentPage = newCurrentViewPage + 1;
        }

        //Set the thumbnail position
        if (thumbnailViews.size() > 0 && thumbnailViews.get(newCurrentViewPage) != null) {
            // Thumbnail indexes are used as pager positions here and in tappedThumbnail. The
            // thumbnail bar must therefore hold exactly one entry per pager position, in the same
            // order that IssuePageAdapter.getItem produces them. The size check only skips the
            // scroll while the thumbnails have not been added yet.
            View tempThumbView = thumbnailViews.get(newCurrentViewPage);
            // Centres the thumbnail on screen. With its left edge at 1000px, a 1080px wide screen
            // and a 226px thumbnail, the bar scrolls to 1000 - 540 + 113 = 573.
            thumbnailScrollView.smoothScrollTo(tempThumbView.getLeft() - (int)(deviceScreenWidth / 2.0) + (int)(tempThumbView.getWidth() / 2.0), 0);
        }

        //Save the datacache
        Handler timer = new Handler();
        // Every settled page schedules its own write 500ms later. Calls are not merged, so paging
        // quickly queues one disk save per page.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                DataCache.getInstance().saveCacheToDisk();
            }
        }, 500);
    }

    /**
     * Called once the view has been created, and called after onCreate or after onRestart when the
     * activity has been stopped and hence is restarting
     */
    @Override
    public void onStart() {
        super.onStart();

        //Fade out the scrollview
        Handler timer = new Handler();
        // This toggles rather than hides: after 3 seconds the bar fades out if visible, or fades
        // in if it is already hidden.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                showHideThumbnailScrollView();
            }
        }, 3000);
    }

    /**
     * Save the current page of this issue into the instance state and clear off the view pager
     * adapter
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Clear off the view pager adapter
        issueViewPager.setAdapter(null);

        //Save the page number
        outState.putInt("currentPage", issueItem.currentPage);

        //Call the super function
        super.onSaveInstanceState(outState);
    }

    /**
     * Recall the current page data point from the instance state
     * @param savedInstanceState        The instance state, as containing the current page
     */
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        //Retrieve the current page
        if (savedInstanceState.getInt("currentPage") > 0) {
            // getInt returns 0 for a missing key. Pages are one-based, so 0 leaves the current
            // page untouched.
            issueItem.currentPage = savedInstanceState.getInt("currentPage");
        }

        //Call the super function
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Move the ViewPager to the issue's current page, then record that page again after a short
     * delay
     */
    @Override
    public void onResume() {
        super.onResume();
        // onSaveInstanceState clears the adapter. An activity that was only stopped comes back
        // here without onCreate, so the adapter for this orientation is set again.
        if (issueViewPager.getAdapter() == null) {
            issueViewPager.setAdapter(isLandscape ? issueDoublePageAdapter : issueSinglePageAdapter);
        }
        // Converts the stored page for the current orientation, so a page read in portrait reopens
        // on the spread holding it in landscape. onRestoreInstanceState runs before onResume, so a
        // restored page is already in issueItem.currentPage here.
        int newCurrentItem = getViewPageNumberFromPageNumber(issueItem.currentPage);
        issueViewPager.setCurrentItem(newCurrentItem, false);
        Handler timer = new Handler();
        // Recording the position again rewrites currentPage to the first page of that spread: page
        // 5 in a landscape magazine becomes page 4. It also scrolls the thumbnail bar and saves
        // the cache. If the thumbnails are not built yet, the scroll is skipped.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                setCurrentPage(newCurrentItem);
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Finish the activity if we paused because the screen turned off
        PowerManager powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);
        // A screen that is off means the pause came from the screen turning off, and the activity
        // is finished rather than kept.
        if (!powerManager.isScreenOn()) {
            finish();
        }
    }

    /**
     * Close out this activity if the user moves the app to the background. See also onPause,
     * which finishes the activity when the screen turns off.
     */
    @Override
    public void onUserLeaveHint() {
        // Leaving the app finishes the viewer, so it is never resumed from the background.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Check whether there is an issue index
        if (!issueItem.issueIndexContent.isEmpty()) {
            indexMenuItem = menu.add("Issue Contents");
            indexMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            indexMenuItem.setIcon(R.drawable._menu_list_icon_inactive);
            // 'i' and 'b' are how onMenuItemSelected recognises these items; changing them means
            // changing the checks there too.
            indexMenuItem.setNumericShortcut('i'); //We use to check for tap
        }

        //Add a bookmark menu if it is enabled
        if (Config.getInstance().configArray.get("bookmarks_panel").equals("YES")) {
            bookmarksMenuItem = menu.add("Bookmarks");
            bookmarksMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            bookmarksMenuItem.setIcon(R.drawable._menu_bookmark_icon_inactive);
            bookmarksMenuItem.setNumericShortcut('b'); //We use to check for tap
        }

        return true;
    }

    /**
     * Listen on the activity bar for when the user taps a specific item. Used to close the issue
     * activity when the user taps the up navigation button, and to open or close the sliding index
     * and bookmarks menus.
     * @param featureId     The feature id for the tapped item
     * @param item          The actual item that was tapped
     * @return              Boolean value reflecting whether we handled the tap
     */
    @Override
    public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
        boolean handled = true;
        // The menu items are added without IDs, so the numeric shortcuts set in
        // onCreateOptionsMenu are what identify them here. indexMenu exists whenever the 'i' item
        // exists, since both depend on a non-empty index.
        if (item.getNumericShortcut() == 'i') {
            //Check if the index menu is showing
            if (indexMenu.isMenuShowing()) {
                item.setIcon(R.drawable._menu_list_icon_inactive);
                indexMenu.showContent();
            } else {
                item.setIcon(R.drawable._menu_list_icon_active);
                indexMenu.showMenu();
                // Opening one sliding menu closes the other, so only one panel is open at a time.
                if (bookmarksMenu != null) {
                    if (bookmarksMenu.isMenuShowing()) {
                        bookmarksMenu.showContent();
                    }
                }
            }
        } else if (item.getNumericShortcut() == 'b') {
            // The shared bookmarks adapter is refilled with this issue's bookmarks on every tap,
            // before the panel opens.
            ArrayList<Bookmark> bookmarksList = new ArrayList<Bookmark>(0);
            if (issueItem != null) {
                //Check if the bookmark belongs to the current issue we're looking at
                for (Bookmark tempBookmark : DataCache.getInstance().bookmarks) {
                    // Bookmarks are matched to this issue by display name and publish date-time,
                    // not by issue ID.
                    if (tempBookmark.issueItem.issueDisplayName.equals(issueItem.issueDisplayName) && tempBookmark.issueItem.issuePublishDateTime == issueItem.issuePublishDateTime) {
                        bookmarksList.add(tempBookmark);
                    }
                }
            } else {
                bookmarksList.addAll(DataCache.getInstance().bookmarks);
            }
            //Set the bookmark contents
            ListAdapter_Bookmarks listAdapterBookmarks = ListAdapter_Bookmarks.getInstance();
            listAdapterBookmarks.updateList(bookmarksList, true);

            //Check if the bookmarks menu is showing
            if (bookmarksMenu.isMenuShowing()) {
                item.setIcon(R.drawable._menu_bookmark_icon_inactive);
                bookmarksMenu.showContent();
            } else {
                item.setIcon(R.drawable._menu_bookmark_icon_active);
                bookmarksMenu.showMenu();
                if (indexMenu != null) {
                    if (indexMenu.isMenuShowing()) {
                        indexMenu.showContent();
                    }
                }
            }
        }
        else if (item.getItemId() == android.R.id.home) {
            //The user has tapped the up arrow for our issue, finish() the activity
            this.finish();
        } else {
            //No options were tapped
            handled = false;
        }
        return handled;
    }

    /**
     * Calculates the viewpager number for the supplied page number based on the current screen
     * orientation. So for example, in landscape a magazine's page 5 is ViewPager page 2, whereas
     * in portrait mode it is ViewPager page 4.
     * @param issueCurrentPage  The current page number being shown
     * @return                  The viewpage number for that page within the current orientation
     */
    public int getViewPageNumberFromPageNumber(int issueCurrentPage) {
        //Setup a double and an int to house our calculation on the current viewpage number to show for
        //this particular page and orientation
        double tempCurrentPage = issueCurrentPage;
        int newViewPageNumber = 0;
        if (isLandscape) {
            if (issueItem.issueDocumentType.equals("magazine") || issueItem.issueDocumentType.equals("magazine-no-inner-covers")) {
                // Half the page, rounded down, gives the spread holding that page. Pages 4 and 5
                // both map to position 2, page 1 maps to the cover at 0, and page 10 of 10 maps to
                // the back cover at 5.
                newViewPageNumber = (int)Math.floor(tempCurrentPage / 2);
            } else if (issueItem.issueDocumentType.equals("brochure")) {
                // Brochure pairs are (1,2), (3,4), and so on, so pages 5 and 6 both map to
                // position 2 and page 1 maps to 0.
                newViewPageNumber = (int)(Math.ceil(tempCurrentPage / 2) - 1);
            }
        } else {
            // Portrait has one page per position, so page 5 is position 4.
            newViewPageNumber = issueCurrentPage - 1;
        }

        return newViewPageNumber;
    }

    /**
     * Show and hide the thumbnail scrollview at the bottom of the screen
     */
    public void showHideThumbnailScrollView() {
        //Resolve the layout and check whether an animation is currently running on it
        final LinearLayout thumbnailScrollViewOuterContainer = (LinearLayout)findViewById(R.id.thumbnailScrollViewOuterContainer);

        //If the animation is running, we don't do anything
        if (thumbnailScrollViewOuterContainer.getAnimation() == null || thumbnailScrollViewOuterContainer.getAnimation().hasEnded()) {
            //Figure out what we need to do
            if (thumbnailScrollViewOuterContainer.getAlpha() > 0) {
                //Fade out the container
                thumbnailScrollViewOuterContainer.animate().setDuration(200).alpha(0).translationY(50).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The container becomes GONE only after the fade. Its alpha of 0 is what
                        // makes the next call fade it back in.
                        thumbnailScrollViewOuterContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                //Fade in the container
                thumbnailScrollViewOuterContainer.animate().setDuration(200).alpha(1).translationY(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Made visible before fading in, undoing the GONE set at the end of the
                        // fade-out. Both fades set the translation outright, so a fade started
                        // mid-way still leaves the bar in its place.
                        thumbnailScrollViewOuterContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) { }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
            }
        }
    }

    /**
     * Loads the thumbnail images into the thumbnail boxes in the issue overview bar, one after the
     * other, starting with the supplied one
     * @param thumbnailPageNumber       The thumbnail we want to load, based on the index stored in
     *                                  Activity_IssueViewer.thumbnailViews
     */
    public void loadThumbnailImage(final int thumbnailPageNumber) {
        //Check that we aren't trying to set an image for a non-existent thumbnail
        if (thumbnailPageNumber < thumbnailViews.size()) {
            // Starts one thumbnail's load, then recurses with the incremented counter, so every
            // index is visited in order with one nested call per thumbnail. displayImage only
            // starts the load, so the next thumbnail does not wait for the previous image. An
            // early return when offline stops the whole chain at that index without advancing
            // thumbnailsLoaded.
            View tempThumbnailView = thumbnailViews.get(thumbnailPageNumber);

            ImageLoadingListener thumbnailLoadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) { }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // In single thumbnails the progress bar sits next to the image. For double
                    // thumbnails it is looked up two levels up, under the ...1 and then the ...2
                    // ID, and the first match is faded.
                    View parentView = (View)view.getParent();
                    ProgressBar issueThumbnailImageLoader = (ProgressBar)parentView.findViewById(R.id.issueThumbnailImageLoader);
                    View mainParentView = (View)parentView.getParent().getParent();
                    if (issueThumbnailImageLoader == null) {
                        issueThumbnailImageLoader = (ProgressBar)mainParentView.findViewById(R.id.issueThumbnailImageLoader1);
                    }
                    if (issueThumbnailImageLoader == null) {
                        issueThumbnailImageLoader = (ProgressBar)mainParentView.findViewById(R.id.issueThumbnailImageLoader2);
                    }
                    if (issueThumbnailImageLoader != null) {
                        issueThumbnailImageLoader.animate().setDuration(500).alpha(0);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) { }
            };

            ImageLoadingProgressListener thumbnailLoadingProgressListener = new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    View parentView = (View)view.getParent();
                    ProgressBar issueThumbnailImageLoader = (ProgressBar)parentView.findViewById(R.id.issueThumbnailImageLoader);
                    View mainParentView = (View)parentView.getParent().getParent();
                    if (issueThumbnailImageLoader == null) {
                        issueThumbnailImageLoader = (ProgressBar)mainParentView.findViewById(R.id.issueThumbnailImageLoader1);
                    }
                    if (issueThumbnailImageLoader == null) {
                        issueThumbnailImageLoader = (ProgressBar)mainParentView.findViewById(R.id.issueThumbnailImageLoader2);
                    }
                    if (issueThumbnailImageLoader != null) {
                        // Scales the loaded amount to 0-100: 50 of 200 gives 25.
                        float progressPercentage = ((float) current / (float) total) * 100;
                        issueThumbnailImageLoader.setProgress((int) progressPercentage);
                    }
                }
            };

            if (isLandscape) {
                if (issueItem.issueDocumentType.equals("magazine") || issueItem.issueDocumentType.equals("magazine-no-inner-covers")) {
                    // Index 0 is the cover (page 1), and with an even total index total/2 is the
                    // back cover (page total, so index 5 of a 10 page issue). Every other index n
                    // holds pages 2n and 2n+1, matching the pager.
                    if (thumbnailPageNumber == 0) {
                        //Cover
                        ImageView tempThumbnailImageView = (ImageView)tempThumbnailView.findViewById(R.id.thumbnailImageView);
                        // "#" in the thumbnails URL is replaced by the page number.
                        String issueThumbnailImageURL = issueItem.issueThumbnailsURL.replace("#", String.valueOf(1));
                        File imageFile = DiskCacheUtils.findInCache(issueThumbnailImageURL, ImageLoader.getInstance().getDiskCache());

                        // Loading without a network is only attempted when the image is already in
                        // the disk cache. Otherwise a toast is shown and loading stops here.
                        if ((imageFile == null || !imageFile.exists()) && !isNetworkAvailable()) {
                            Toast.makeText(this, "No internet connection detected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ImageLoader.getInstance().displayImage(issueThumbnailImageURL, tempThumbnailImageView, null, thumbnailLoadingListener, thumbnailLoadingProgressListener);
                    } else if (thumbnailPageNumber == (Math.floor(issueItem.issueTotalPages / 2)) && issueItem.issueTotalPages % 2 == 0) {
                        //Backcover
                        ImageView tempThumbnailImageView = (ImageView)tempThumbnailView.findViewById(R.id.thumbnailImageView);
                        String issueThumbnailImageURL = issueItem.issueThumbnailsURL.replace("#", String.valueOf(issueItem.issueTotalPages));
                        File imageFile = DiskCacheUtils.findInCache(issueThumbnailImageURL, ImageLoader.getInstance().getDiskCache());

                        if ((imageFile == null || !imageFile.exists()) && !isNetworkAvailable()) {
                            Toast.makeText(this, "No internet connection detected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ImageLoader.getInstance().displayImage(issueThumbnailImageURL, tempThumbnailImageView, null, thumbnailLoadingListener, thumbnailLoadingProgressListener);
                    } else {
                        //Double
                        ImageView tempThumbnailImageView1 = (ImageView)tempThumbnailView.findViewById(R.id.thumbnailImageView1);
                        ImageView tempThumbnailImageView2 = (ImageView)tempThumbnailView.findViewById(R.id.thumbnailImageView2);
                        String issueThumbnailImageURL1 = issueItem.issueThumbnailsURL.replace("#", String.valueOf(thumbnailPageNumber*2));
                        String issueThumbnailImageURL2 = issueItem.issueThumbnailsURL.replace("#", String.valueOf((thumbnailPageNumber*2)+1));
                        File imageFile1 = DiskCacheUtils.findInCache(issueThumbnailImageURL1, ImageLoader.getInstance().getDiskCache());
                        File imageFile2 = DiskCacheUtils.findInCache(issueThumbnailImageURL2, ImageLoader.getInstance().getDiskCache());

                        // Both halves of the pair must be cached for a load without a network; one
                        // missing image stops the chain.
                        if (((imageFile1 == null || !imageFile1.exists()) || (imageFile2 == null || !imageFile2.exists())) && !isNetworkAvailable()) {
                            Toast.makeText(this, "No internet connection detected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ImageLoader.getInstance().displayImage(issueThumbnailImageURL1, tempThumbnailImageView1, null, thumbnailLoadingListener, thumbnailLoadingProgressListener);
                        ImageLoader.getInstance().displayImage(issueThumbnailImageURL2, tempThumbnailImageView2, null, thumbnailLoadingListener, thumbnailLoadingProgressListener);
                    }
                } else if (issueItem.issueDocumentType.equals("brochure")) {
                    // Index n holds pages 2n+1 and 2n+2 when both exist. The only other case is
                    // the lone last page of an odd total.
                    if (thumbnailPageNumber*2 + 2 <= issueItem.issueTotalPages) {
                        //Double
                        ImageView tempThumbnailImageView1 = (ImageView)tempThumbnailView.findViewById(R.id.thumbnailImageView1);
                        ImageView tempThumbnailImageView2 = (ImageView)tempThumbnailView.findViewById(R.id.thumbnailImageView2);
                        String issueThumbnailImageURL1 = issueItem.issueThumbnailsURL.replace("#", String.valueOf((thumbnailPageNumber*2)+1));
                        String issueThumbnailImageURL2 = issueItem.issueThumbnailsURL.replace("#", String.valueOf((thumbnailPageNumber*2)+2));
                        File imageFile1 = DiskCacheUtils.findInCache(issueThumbnailImageURL1, ImageLoader.getInstance().getDiskCache());
                        File imageFile2 = DiskCacheUtils.findInCache(issueThumbnailImageURL2, ImageLoader.getInstance().getDiskCache());

                        if (((imageFile1 == null || !imageFile1.exists()) || (imageFile2 == null || !imageFile2.exists())) && !isNetworkAvailable()) {
                            Toast.makeText(this, "No internet connection detected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ImageLoader.getInstance().displayImage(issueThumbnailImageURL1, tempThumbnailImageView1, null, thumbnailLoadingListener, thumbnailLoadingProgressListener);
                        ImageLoader.getInstance().displayImage(issueThumbnailImageURL2, tempThumbnailImageView2, null, thumbnailLoadingListener, thumbnailLoadingProgressListener);
                    } else {
                        //Single
                        ImageView tempThumbnailImageView = (ImageView)tempThumbnailView.findViewById(R.id.thumbnailImageView);
                        String issueThumbnailImageURL = issueItem.issueThumbnailsURL.replace("#", String.valueOf(issueItem.issueTotalPages));
                        File imageFile = DiskCacheUtils.findInCache(issueThumbnailImageURL, ImageLoader.getInstance().getDiskCache());

                        if ((imageFile == null || !imageFile.exists()) && !isNetworkAvailable()) {
                            Toast.makeText(this, "No internet connection detected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ImageLoader.getInstance().displayImage(issueThumbnailImageURL, tempThumbnailImageView, null, thumbnailLoadingListener, thumbnailLoadingProgressListener);
                    }
                }
            } else {
                //Single page, thumbnailPageNumber starts at 0 so +1
                ImageView tempThumbnailImageView = (ImageView)tempThumbnailView.findViewById(R.id.thumbnailImageView);
                // Portrait index n is page n+1.
                String issueThumbnailImageURL = issueItem.issueThumbnailsURL.replace("#", String.valueOf(thumbnailPageNumber + 1));
                File imageFile = DiskCacheUtils.findInCache(issueThumbnailImageURL, ImageLoader.getInstance().getDiskCache());

                if ((imageFile == null || !imageFile.exists()) && !isNetworkAvailable()) {
                    Toast.makeText(this, "No internet connection detected", Toast.LENGTH_SHORT).show();
                    return;
                }

                ImageLoader.getInstance().displayImage(issueThumbnailImageURL, tempThumbnailImageView, null, thumbnailLoadingListener, thumbnailLoadingProgressListener);
            }

            //After loading image, increase this value and load next image
            thumbnailsLoaded += 1;

            //Load the next image
            loadThumbnailImage(thumbnailsLoaded);
        }
    }

    /**
     * Listens out for user interactions with the thumbnail view objects, and in turn asks for the
     * ViewPager to update it's current page number to show the relevant one for that thumbnail.
     * @param thumbnail     The actual thumbnail that was tapped
     */
    public void tappedThumbnail(View thumbnail) {
        // indexOf matches the tapped view itself, and its index is used directly as the pager
        // position.
        int thumbnailIndex = thumbnailViews.indexOf(thumbnail);
        issueViewPager.setCurrentItem(thumbnailIndex, true);
    }

    /**
     * Convert the supplied dip value into pixels based on device screen density
     * @param dip       Size to be converted in dip
     * @return          Input dip value converted into pixels for the current device
     */
    public int convertDipToPx(float dip) {
        // Truncates, so 5dp at density 1.5 is 7px.
        return (int)(dip * getResources().getDisplayMetrics().density);
    }

    /**
     * Gets the name to show in the thumbnail bar for each page, which doesn't always match the
     * actual page number. So for example, magazines have covers.
     * @param pageNumber    The page number for the page
     * @return              The name to be shown for that page number
     */
    public String getThumbName(int pageNumber) {
        // An unknown document type or an out-of-range page gives an empty label.
        String thumbName = "";

        //Magazine format
        if (issueItem.issueDocumentType.equals("magazine")) {
            // With 12 pages: page 1 is Cover, page 2 is C2, pages 3 to 10 are labelled 1 to 8,
            // page 11 is C3 and page 12 is C4.
            if (pageNumber == 1) {
                thumbName = "Cover";
            } else if (pageNumber == 2) {
                thumbName = "C2";
            } else if (pageNumber > 2 && pageNumber < issueItem.issueTotalPages - 1) {
                thumbName = String.valueOf(pageNumber - 2);
            } else if (pageNumber == issueItem.issueTotalPages - 1) {
                thumbName = "C3";
            } else if (pageNumber == issueItem.issueTotalPages) {
                thumbName = "C4";
            }
        }
        //Brochure format
        else if (issueItem.issueDocumentType.equals("brochure")) {
            if (pageNumber == 1) {
                thumbName = "Cover";
            } else {
                thumbName = String.valueOf(pageNumber);
            }
        }
        else if (issueItem.issueDocumentType.equals("magazine-no-inner-covers")) {
            if (pageNumber == 1) {
                thumbName = "Cover";
            } else if (pageNumber == 2) {
                thumbName = "C2";
            } else if (pageNumber > 0 && pageNumber < issueItem.issueTotalPages - 1) {
                // Pages 3 to total-2 keep their own numbers; pages 1 and 2 were already matched
                // above.
                thumbName = String.valueOf(pageNumber);
            } else if (pageNumber == issueItem.issueTotalPages - 1) {
                thumbName = "C3";
            } else if (pageNumber == issueItem.issueTotalPages) {
                 thumbName = "C4";
            }
        }

        //Return the name
        return thumbName;
    }

    /**
     * Called to check for an active internet connection
     * @return     Boolean value on whether or not an internet connection is available
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Asks the fragment for the current ViewPager page to refresh its bookmark status
     */
    public void checkCurrentPageBookmarkStatus() {
        IssuePageAdapter tempIssuePageAdapter = (IssuePageAdapter)issueViewPager.getAdapter();
        if (isLandscape && issueDoublePageAdapter != null) {

            // In landscape the current position may hold a double page or a single cover page, so
            // the fragment class decides which call to make.
            if (tempIssuePageAdapter.getFragment(issueViewPager.getCurrentItem()).getClass() == Fragment_IssueDoublePage.class) {
                final Fragment_IssueDoublePage tempDoublePage = (Fragment_IssueDoublePage) tempIssuePageAdapter.getFragment(issueViewPager.getCurrentItem());
                tempDoublePage.checkBookmarkStatus();
            } else if (tempIssuePageAdapter.getFragment(issueViewPager.getCurrentItem()).getClass() == Fragment_IssueSinglePage.class) {
                final Fragment_IssueSinglePage tempSinglePage = (Fragment_IssueSinglePage) tempIssuePageAdapter.getFragment(issueViewPager.getCurrentItem());
                tempSinglePage.checkBookmarkStatus();
            }
        } else if (!isLandscape && issueSinglePageAdapter != null) {
            // In portrait every position holds a single page.
            Fragment_IssueSinglePage tempSinglePage = (Fragment_IssueSinglePage) tempIssuePageAdapter.getFragment(issueViewPager.getCurrentItem());
            tempSinglePage.checkBookmarkStatus();
        }
    }

    /**
     * Adapter for ViewPager containing all fragment views, including single views (for portrait use)
     * and double page views (for use in landscape). Requests new fragments depending on supplied
     * page numbers as various layouts get views
     */
    public class IssuePageAdapter extends FragmentStatePagerAdapter {

        public boolean isDoublePage;
        public String issueDocumentType;
        /**
         * Holds only the fragments the pager currently has, keyed by pager position.
         */
        private SparseArray<Fragment> fragmentMap;
        public FragmentManager fragmentManager;

        /**
         * Used to request new fragments for the ViewPager, and modified for single and
         * doublepage viewing controls
         *
         * @param fm                    FragmentManager for the fragments
         * @param isDoublePage          Whether we are using a doublepage (landscape) when we load
         *                              in each fragment into the ViewPager
         * @param issueDocumentType     The document type for the current issue
         */
        public IssuePageAdapter(FragmentManager fm, boolean isDoublePage, String issueDocumentType) {
            super(fm);
            this.isDoublePage = isDoublePage;
            this.issueDocumentType = issueDocumentType;
            this.fragmentManager = fm;

            fragmentMap = new SparseArray<Fragment>();
        }

        /**
         * Called by the ViewPager to request the number of page items to show, and depending on
         * whether we are in landscape (and hence double pages) or portrait mode (ie single page)
         * because the ViewPager will ask us for the fragment when required
         * @return      Qty for the number of fragments (not the actual fragments themselves)
         */
        @Override
        public int getCount() {
            if (isDoublePage) {
                if (issueDocumentType.equals("magazine") || issueDocumentType.equals("magazine-no-inner-covers")) {
                    //A magazine has a cover, hence example of 3 pages means 1+1, 10 pages means 5+1
                    return ((int)(Math.floor(issueItem.issueTotalPages / 2.0) + 1));
                } else if (issueDocumentType.equals("brochure")) {
                    //If the total is odd, return one page more for the last page on its own. In
                    // this case, a total of 3 means we're showing pages 1 and 2, followed by
                    // page 3 on its own
                    return (int)(Math.ceil(issueItem.issueTotalPages / 2.0));
                }
            }
            // The single-page adapter, and the double adapter for any other document type, show
            // one position per page.
            return issueItem.issueTotalPages;
        }

        /**
         * Called by the ViewPager to remove a fragment from the ViewPager
         * @param container     The container of the ViewPager
         * @param position      The position for the fragment that needs to be removed
         * @param object        The actual fragment object to destroy
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps fragmentMap in step with the pager, so getFragment never returns a destroyed
            // fragment.
            fragmentMap.remove(position);
        }

        /**
         * Called by the ViewPager to get the fragment to show, and the position for that object
         *
         * @param viewPageNumber        The ViewPager page number we're requesting
         * @return                      The fragment to be shown in the supplied page position
         */
        @Override
        public Fragment getItem(int viewPageNumber) {
            Fragment tempFragment = null;
            if (isDoublePage) {
                if (issueDocumentType.equals("magazine") || issueDocumentType.equals("magazine-no-inner-covers")) {
                    // Position 0 is the cover, page 1. With an even total the last position is the
                    // back cover at page position*2, so page 10 for a 10 page issue. Every other
                    // position n shows pages 2n and 2n+1, so an odd total ends on its last pair.
                    if (viewPageNumber == 0) {
                        //Single - cover
                        tempFragment = Fragment_IssueSinglePage.init(issuePagesURLToUse.replace("#", String.valueOf(viewPageNumber + 1)), issueItem.issueDisplayName, issueItem.issuePublishDateTime, viewPageNumber + 1, new Runnable() {
                            @Override
                            public void run() {
                                showHideThumbnailScrollView();
                            }
                        });
                    } else if (viewPageNumber == getCount()-1 && issueItem.issueTotalPages % 2 == 0) {
                        //Single - backcover
                        tempFragment = Fragment_IssueSinglePage.init(issuePagesURLToUse.replace("#", String.valueOf(viewPageNumber*2)), issueItem.issueDisplayName, issueItem.issuePublishDateTime, viewPageNumber*2, new Runnable() {
                            @Override
                            public void run() {
                                showHideThumbnailScrollView();
                            }
                        });
                    } else {
                        //Double
                        int pageNumber1 = viewPageNumber * 2;
                        int pageNumber2 = (viewPageNumber * 2) + 1;
                        String imageURL1 = issuePagesURLToUse.replace("#", String.valueOf(pageNumber1));
                        String imageURL2 = issuePagesURLToUse.replace("#", String.valueOf(pageNumber2));
                        // For position 2 this gives pages 4 and 5 and a name ending in
                        // "_page_4-5".
                        String doublePageImageFilename = issueItem.issueFileNameShort + "_page_" + pageNumber1 + "-" + pageNumber2;
                        tempFragment = Fragment_IssueDoublePage.init(imageURL1, imageURL2, doublePageImageFilename, issueItem.issueDisplayName, issueItem.issuePublishDateTime, pageNumber1, pageNumber2, new Runnable() {
                            @Override
                            public void run() {
                                showHideThumbnailScrollView();
                            }
                        });
                    }
                } else if (issueDocumentType.equals("brochure")) {
                    //Pairs of pages, starting on page one
                    //If pageNumber1 + 1 > total pages, show single, else show double
                    int pageNumber1 = (viewPageNumber * 2) + 1;
                    // Brochure position n starts at page 2n+1, so position 2 shows pages 5-6. The
                    // last position of a 5 page brochure shows page 5 alone.
                    if (pageNumber1 + 1 <= issueItem.issueTotalPages) {
                        //Double
                        int pageNumber2 = pageNumber1 + 1;
                        String imageURL1 = issuePagesURLToUse.replace("#", String.valueOf(pageNumber1));
                        String imageURL2 = issuePagesURLToUse.replace("#", String.valueOf(pageNumber2));
                        String doublePageImageFilename = issueItem.issueFileNameShort + "_page_" + pageNumber1 + "-" + pageNumber2;
                        tempFragment = Fragment_IssueDoublePage.init(imageURL1, imageURL2, doublePageImageFilename, issueItem.issueDisplayName, issueItem.issuePublishDateTime, pageNumber1, pageNumber2, new Runnable() {
                            @Override
                            public void run() {
                                showHideThumbnailScrollView();
                            }
                        });
                    } else {
                        //Single
                        tempFragment = Fragment_IssueSinglePage.init(issuePagesURLToUse.replace("#", String.valueOf(issueItem.issueTotalPages)), issueItem.issueDisplayName, issueItem.issuePublishDateTime, issueItem.issueTotalPages, new Runnable() {
                            @Override
                            public void run() {
                                showHideThumbnailScrollView();
                            }
                        });
                    }
                }
            } else {
                //Single
                tempFragment = Fragment_IssueSinglePage.init(issuePagesURLToUse.replace("#", String.valueOf(viewPageNumber + 1)), issueItem.issueDisplayName, issueItem.issuePublishDateTime, viewPageNumber + 1, new Runnable() {
                    @Override
                    public void run() {
                        showHideThumbnailScrollView();
                    }
                });
            }

            // Recorded under its pager position so checkCurrentPageBookmarkStatus can reach the
            // current fragment.
            fragmentMap.put(viewPageNumber, tempFragment);

            return tempFragment;
        }

        /**
         * Returns a fragment based on its internally stored key value
         * @param key       The SparseArray key for the fragment to be returned
         * @return          The fragment for the supplied key
         */
        public Fragment getFragment(int key) {
            // Returns null for a position with no live fragment.
            return fragmentMap.get(key);
        }

    }
}
