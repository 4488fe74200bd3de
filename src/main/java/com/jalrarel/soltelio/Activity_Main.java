/*
 * Runs the main issue library screen. It builds a scrollable grid of issues, grouped by publish
 * date, from the shared DataCache listing, and drives feed loading and paging, in-app purchases
 * and subscriptions, issue removal, and a slide-up panel of downloaded issues. Feed loads start in
 * loadIssues and come back through the broadcast receiver registered in onCreate, which calls
 * feedLoaded or feedFailed; feedLoaded may first query the billing inventory to fill prices and
 * purchased flags, then saves the cache and rebuilds the grid with updateIssueListing. Every tile
 * comes from makeNewIssueGridItem, whose label, colours and click target depend on
 * currentInterfaceState and on whether the issue is downloaded, free or purchased. The library
 * panel's height is measured from laid-out tiles in a global layout listener, then changed by
 * dragging or tapping the bar through onTouch and animateLibraryOpen, with libraryAnimating
 * blocking rebuilds and new animations while one runs.
 */
package com.jalrarel.soltelio;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarel.gcm.GCMRegistration;
import com.jalrarel.inappbilling.util.IabHelper;
import com.jalrarel.inappbilling.util.IabResult;
import com.jalrarel.inappbilling.util.Inventory;
import com.jalrarel.inappbilling.util.Purchase;
import com.jalrarel.inappbilling.util.SkuDetails;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Registered as the touch listener of the library bar only, so onTouch handles taps and drags on
 * that bar and nothing else.
 */
public class Activity_Main extends Activity implements View.OnTouchListener
{
	/**
	 * Created in onCreate only when purchases or subscriptions are enabled and an RSA key is set,
	 * so it can be null and the billing paths check it first. onDestroy disposes and nulls it.
	 */
	public IabHelper billingHelper;
	/**
	 * One receiver is registered for three actions, and the single unregisterReceiver call in
	 * onDestroy removes all three registrations.
	 */
	public BroadcastReceiver mainReceiver;
	
	private ViewGroup rootLayout;
	private ScrollView issueScrollView;
	private LinearLayout issueScrollViewIssueContainer;
	private TextView dateGroupTextView;
	/**
	 * Holds the group containers in the order they were added to issueScrollViewIssueContainer,
	 * top to bottom. The date header tracking in updateDateGroupTextView depends on that order.
	 */
	private ArrayList<ViewGroup> issueGridItemsContainers;
	/**
	 * Inflated once and added back on each rebuild that still has pages to load; stays null until
	 * a listing first has more pages.
	 */
	private View loadMoreView = null;
	
	public MenuItem bookmarksMenuItem;
	public MenuItem removeMenuItem;
	public MenuItem refreshMenuItem;
	
	public SlidingMenu settingsPanelSlidingMenu = null;
	public SlidingMenu bookmarksMenu = null;
	
	/**
	 * Normal mode opens or buys issues. Remove mode gives only downloaded issues a Remove button.
	 */
	private static int STATE_NORMAL = 0, STATE_REMOVE = 1;
	/**
	 * Saved and restored across recreation, and read by makeNewIssueGridItem for every tile, so
	 * any change needs a rebuild through updateIssueListing to show.
	 */
	public int currentInterfaceState = STATE_NORMAL;
	
	/**
	 * Screen width in pixels, read in onCreate and again at the first measuring layout pass;
	 * makeNewIssueGridItem divides it into tile widths.
	 */
	private double deviceScreenWidth;
	private boolean isLandscape;
	
	/**
	 * Set by the first-launch extra, by the hourly check in onResume or by a force-refresh
	 * broadcast. loadIssues clears it after starting a load.
	 */
	public boolean shouldRefreshListing;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Config is parsed at most once per process; a failed parse is swallowed and the rest of
		// onCreate reads configArray as it is.
		Config currentConfig = Config.getInstance(this);
		if(!currentConfig.processedConfig)
		{
			try
			{
				currentConfig.processConfig();
			}
			catch (Exception e)
			{
				
			}
		}
		
		// DataCache is a process-wide singleton, so loading from disk and the first-launch wipe
		// happen only for the first activity instance in a process.
		if(!DataCache.getInstance().loadedCache)
		{
			DataCache.getInstance().cacheDir = this.getCacheDir();
			DataCache.getInstance().fileDir = this.getFilesDir();
			
			DataCache.getInstance().loadCacheFromDisk();
			
			// The preferences file is named after the app display name. The first-launch key is
			// absent only on the first run, so clearAllData runs once and the key is then written
			// so it never runs again.
			SharedPreferences sharedPreferences = getSharedPreferences("SolteLio - " + Config.getInstance().configArray.get("app_display_name"), Context.MODE_PRIVATE);
			if(!sharedPreferences.contains("soltelio_first_launch"))
			{
				DataCache.getInstance().clearAllData();
				sharedPreferences.edit().putBoolean("soltelio_first_launch",true).apply();
			}
		}
		
		// Reassigned on every create, so DataCache always refers to the newest instance of this
		// activity.
		DataCache.getInstance().context = this;
		
		// Thumbnails are cached in memory and on disk and fade in over 500 ms.
		// makeNewIssueGridItem checks both caches to decide whether to run its own fade and
		// spinner animation.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new FadeInBitmapDisplayer(500, true, false, false))
	        .build();
		
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	        .defaultDisplayImageOptions(options)
	        .build();
        
        ImageLoader.getInstance().init(config);
        
        if(Config.getInstance().configArray.get("bookmarks_panel").equals("YES"))
		{
			ListAdapter_Bookmarks.getInstance().context = this;
			ListAdapter_Bookmarks.getInstance().scale = getResources().getDisplayMetrics().density;
		}
		
		setContentView(R.layout.activity_main);
		
		// Routes feed broadcasts back here: loaded and failed finish a load started by loadIssues.
		// Force refresh only sets the flag, so the reload runs on the next onStart or onResume.
		mainReceiver = new BroadcastReceiver()
		{
			@Override
	        public void onReceive(Context context, Intent intent)
			{
				if(intent.getAction().equals("SOLTELIO_FEED_LOADED"))
				{
					feedLoaded();
				}
				else if(intent.getAction().equals("SOLTELIO_FEED_FAILED"))
				{
					feedFailed();
				}
				else if(intent.getAction().equals("SOLTELIO_FORCE_REFRESH"))
				{
					forceRefreshListing();
				}
			}
		};
		
		registerReceiver(mainReceiver, new IntentFilter("SOLTELIO_FEED_LOADED"));
		registerReceiver(mainReceiver, new IntentFilter("SOLTELIO_FEED_FAILED"));
		registerReceiver(mainReceiver, new IntentFilter("SOLTELIO_FORCE_REFRESH"));
		
		GCMRegistration.getInstance().appContext = this.getApplicationContext();
		GCMRegistration.getInstance().registerGCM();
		
		Analytics.getInstance().appContext = this.getApplicationContext();
		
		// Billing is set up only when purchases or subscriptions are on and the RSA key is
		// non-empty. feedLoaded tests the same condition to decide whether to query the inventory.
		if((Config.getInstance().configArray.get("has_in_app_purchases").equals("YES") || Config.getInstance().configArray.get("has_in_app_subscriptions").equals("YES")) && !Config.getInstance().configArray.get("android_rsa_public_key").isEmpty())
		{
			billingHelper = new IabHelper(this, Config.getInstance().configArray.get("android_rsa_public_key"));
			billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					if(!result.isSuccess())
					{
		                Log.v(DataCache.getInstance().globalLogTag, "Problem setting up In-app Billing: " + result.getMessage());
					}
					else
					{
		                Log.v(DataCache.getInstance().globalLogTag, "In-app Billing setup successfully");
					}
		            
				}
			});
		}
		
		try
		{
			// Sets ViewConfiguration's private sHasPermanentMenuKey field to false, so the action
			// bar acts as if there is no hardware menu key and shows its overflow button. Any
			// exception, such as the field not existing, is swallowed.
			ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
			Field menuKeyField = viewConfiguration.getClass().getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(viewConfiguration, false);
			}
		}
		catch (Exception e)
		{
			
		}
		
		rootLayout = (ViewGroup) findViewById(R.id.root);
		
		issueScrollView = (ScrollView) findViewById(R.id.issueScrollView);
		issueScrollViewIssueContainer = (LinearLayout) findViewById(R.id.issueScrollViewIssueContainer);
		
		dateGroupTextView = (TextView) findViewById(R.id.dateGroupTextView);
		dateGroupTextView.setTextColor(Color.parseColor(Config.getInstance().configArray.get("group_bar_text_color")));
		
		libraryBackgroundContainer = (RelativeLayout) findViewById(R.id.libraryBackgroundContainer);
		libraryBarSpacer = (RelativeLayout) findViewById(R.id.libraryBarSpacer);
		
		RelativeLayout libraryBar = (RelativeLayout) findViewById(R.id.libraryBar);
		libraryBar.setOnTouchListener(this);
		
		// SingleTapConfirm reports tap-ups, and onTouch uses that to toggle the panel instead of
		// treating the touch as a drag.
		gestureDetector = new GestureDetector(this, new SingleTapConfirm());
		
		libraryOuterContainer = (RelativeLayout) findViewById(R.id.libraryOuterContainer);
		libraryItemsContainer = (LinearLayout) findViewById(R.id.libraryItemsContainer);
		libraryItemsScrollView = (HorizontalScrollView) findViewById(R.id.libraryItemsScrollView);
		
		// On phones the library row gets 5 dp side padding and 12.5 dp top padding. onGlobalLayout
		// adds this padding to the measured tile height.
		if(DataCache.getInstance().isPhone)
		{
			libraryItemsContainer.setPadding(convertDipToPx(5f), convertDipToPx(12.5f), convertDipToPx(5f), 0);
		}
		
		libraryBackground = (RelativeLayout) findViewById(R.id.libraryBackground);
		// Tapping the dimmed backdrop closes the panel. animateLibraryOpen makes the backdrop
		// clickable only while opening.
		libraryBackground.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				animateLibraryOpen(false);
			}
		});
		
		// Width and orientation as first seen. Both are read again at the first measuring layout
		// pass before tiles are sized for the library.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		deviceScreenWidth = dm.widthPixels;
		
		isLandscape = dm.widthPixels > dm.heightPixels;
		
		ViewTreeObserver vto = issueScrollView.getViewTreeObserver();
        // Runs on every layout pass but does work only while gridItemHeight is 0, that is, until a
        // tile with non-zero height has been measured; the listener is never removed. The
        // container list it walks is assigned later in onCreate, before any layout pass happens.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
            	if(gridItemHeight == 0)
            	{
            		DisplayMetrics dm = new DisplayMetrics();
    				getWindowManager().getDefaultDisplay().getMetrics(dm);
    				
    				deviceScreenWidth = dm.widthPixels;
    				
    				isLandscape = dm.widthPixels > dm.heightPixels;
    				
                	// Column count by device class, orientation and screen size in inches. Tablets
                	// get 3, 4 or 5 columns in landscape and 2, 3 or 4 in portrait, for sizes up
                	// to 7, up to 9 and above 9. Phones get 2 in landscape and 1 in portrait. The
                	// same table is repeated in updateIssueListing and makeNewIssueGridItem.
                	if(DataCache.getInstance().isTablet)
    				{
    					gridItemPadding = convertDipToPx(20f);
    					
    					if(isLandscape)
    					{
    						if(DataCache.getInstance().screenSize <= 7d)
    						{
    							maxColumns = 3;
    						}
    						else if(DataCache.getInstance().screenSize <= 9d)
    						{
    							maxColumns = 4;
    						}
    						else
    						{
    							maxColumns = 5;
    						}
    					}
    					else
    					{
    						if(DataCache.getInstance().screenSize <= 7d)
    						{
    							maxColumns = 2;
    						}
    						else if(DataCache.getInstance().screenSize <= 9d)
    						{
    							maxColumns = 3;
    						}
    						else
    						{
    							maxColumns = 4;
    						}
    					}
    				}
    				else
    				{
    					gridItemPadding = convertDipToPx(10f);
    					if(isLandscape)
    					{
    						maxColumns = 2;
    					}
    					else
    					{
    						maxColumns = 1;
    					}
    				}
    				
    				int gridItemWidth = 0;
    				// Keeps the tallest tile over all groups and the first tile's width. The panel
    				// height becomes that tile height plus the library row's vertical padding.
    				for(ViewGroup issueGridItemContainer : issueGridItemsContainers)
    				{
    					GridLayout gridContainer = (GridLayout) issueGridItemContainer.findViewById(R.id.issueGridContainer);
    					
    					for (int childIndex = 0; childIndex < gridContainer.getChildCount(); childIndex++)
    					{
    					    View gridItem = gridContainer.getChildAt(childIndex);
    					    
    					    int tempGridItemHeight = gridItem.getHeight();
    					    int tempLibraryContainerHeight = gridItem.getHeight() + libraryItemsContainer.getPaddingTop()	+ libraryItemsContainer.getPaddingBottom();
    					    
    					    if(gridItemWidth == 0)
    					    {
    					    	gridItemWidth = gridItem.getWidth();
    					    }
    					    
        					if(tempGridItemHeight > gridItemHeight)
        					{
        						gridItemHeight = tempGridItemHeight;
        						libraryContainerHeight = tempLibraryContainerHeight;
        					}
    					}
    				}
    				
    				// Shrinks the panel when it plus 60 dp would exceed 80% of the scroll view
    				// height plus 60 dp. Example at density 2 with a 1000 px scroll view: the
    				// limit is round(1120 * 0.8) = 896, so a 800 px panel gives 920 and is shrunk.
    				if((libraryContainerHeight + convertDipToPx(60f)) > Math.round((issueScrollView.getHeight() + convertDipToPx(60f)) * 0.8f))
    				{
    					if(DataCache.getInstance().isTablet)
    					{
    						// On tablets the height matches one more column, keeping the tile's
    						// aspect ratio. Example: width 310, height 450 and 4 columns give 1240
    						// / 5 = 248 px wide, and 248 / 0.689 ≈ 360 px tall.
    						float gridItemSizeRatio = (float)gridItemWidth / gridItemHeight;
    						int fullWidth = gridItemWidth * maxColumns;
    						int smallerGridItemWidth = fullWidth / (maxColumns + 1);
    						libraryContainerHeight = Math.round(smallerGridItemWidth / gridItemSizeRatio);
    					}
    					else if(DataCache.getInstance().isPhone)
    					{
    						// On phones the panel is capped at 80% of the scroll view height.
    						libraryContainerHeight = Math.round(issueScrollView.getHeight() * 0.8f);
    					}
    				}
    				
    				FrameLayout.LayoutParams libraryItemsOuterContainerLayout = (FrameLayout.LayoutParams) libraryItemsScrollView.getLayoutParams();
    				libraryItemsOuterContainerLayout.height = libraryContainerHeight;
    				libraryItemsScrollView.setLayoutParams(libraryItemsOuterContainerLayout);
    				
    				// Rebuilds the library row with the new height known, so updateLibrary can
    				// choose the smaller tile size.
    				updateLibrary();
            	}
            }
        });
        
        // Shows or hides the library bar from the downloaded state before the grid exists;
        // updateIssueListing calls it again after each rebuild.
        showHideLibraryBar();
        
        // Sets the header to today's date in the grouping format. When the listing has groups, the
        // first group's label replaces this further down.
        String issueGrouping = Config.getInstance().configArray.get("pdf_grouping");
		if(issueGrouping.equals(""))
		{
			dateGroupTextView.setText("");
		}
		else
		{
			String dateFormatString = "";
			
			if(issueGrouping.equals("year"))
			{
				dateFormatString = "yyyy";
			}
			else if(issueGrouping.equals("month"))
			{
				dateFormatString = "MMMM yyyy";
			}
			else if(issueGrouping.equals("day"))
			{
				dateFormatString = "dd MMMM yyyy";
			}
			
			Calendar cal = Calendar.getInstance(); 
			cal.setTimeInMillis(System.currentTimeMillis());
			dateGroupTextView.setText(DateFormat.format(dateFormatString, cal).toString());
		}
		
		// Created before the first updateIssueListing call, which fills it; the layout and scroll
		// listeners read it later.
		issueGridItemsContainers = new ArrayList<ViewGroup>(0);
        
        updateIssueListing();
        
        // The listing is newest first only if the feed orders it so; this simply copies the first
        // group's label into the fixed header.
        if(issueGridItemsContainers.size() > 0)
        {
        	ViewGroup issueGridItemContainer = issueGridItemsContainers.get(0);
            TextView tempDateGroupTextView = (TextView)issueGridItemContainer.findViewById(R.id.dateGroupTextView);
            dateGroupTextView.setText(tempDateGroupTextView.getText());
        }
        
        // Only a fresh launch flagged by the caller triggers the first load. A recreated activity
        // with saved state does not.
        shouldRefreshListing = (getIntent().getBooleanExtra("firstLaunch", false) && savedInstanceState == null);
	}
	
	public void onStart()
    {
    	super.onStart();
    	
    	Analytics.getInstance().trackOnStart();
    	
    	// Added on every start and removed on every stop, so one listener is registered at a time.
    	issueScrollView.getViewTreeObserver().addOnScrollChangedListener(dateGroupScrollListener);
    	
    	// On a first launch this loads page one and clears the flag, so the onResume that follows
    	// reloads only if its hourly check sets the flag again.
    	if(shouldRefreshListing)
    	{
    		loadIssues(0);
    	}
    }
	
	/**
	 * Kept in a field so onStop removes the same instance that onStart added.
	 */
	private final ViewTreeObserver.OnScrollChangedListener dateGroupScrollListener = new ViewTreeObserver.OnScrollChangedListener()
    {
        @Override
        public void onScrollChanged()
        {
            updateDateGroupTextView();
        }
    };
	
	public void onStop()
	{
		Analytics.getInstance().trackOnStop();
		
		issueScrollView.getViewTreeObserver().removeOnScrollChangedListener(dateGroupScrollListener);
		
		super.onStop();
	}
    
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
    	// Keeps remove mode across rotation; onRestoreInstanceState reads it back before the menu
    	// and tiles are rebuilt.
    	outState.putInt("currentInterfaceState", currentInterfaceState);
    	
    	super.onSaveInstanceState(outState);
    }
    
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
    	currentInterfaceState = savedInstanceState.getInt("currentInterfaceState");
    	
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Rebuilds from cached data on every resume, so tiles show DataCache as it is now,
		// including downloads or removals made while another activity was in front.
		updateIssueListing();
		
		// Timestamps are in seconds. Example: updated at 1000 and now 4600 gives 3600 ≥ 3600, so a
		// refresh is flagged and the new time is saved to disk at once.
		long currentTimestamp = System.currentTimeMillis() / 1000;
		int oneHour = 60 * 60;
		
		if(currentTimestamp - DataCache.getInstance().updatedTimestamp >= oneHour)
		{
			shouldRefreshListing = true;
			
			DataCache.getInstance().updatedTimestamp = currentTimestamp;
			DataCache.getInstance().saveCacheToDisk();
		}
		
		if(shouldRefreshListing)
    	{
    		loadIssues(0);
    	}
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Shortcut characters act as item IDs: 'r' remove, 'b' bookmarks, 's' settings, and codes
		// 1 to n for static pages. onMenuItemSelected dispatches on them.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		
		refreshMenuItem = menu.findItem(R.id.refreshMenuItem);
		// Keeps the refresh icon active if the menu is rebuilt while a feed load is running.
		if(DataCache.getInstance().loadingContent)
		{
			refreshMenuItem.setIcon(getResources().getDrawable(R.drawable._menu_refresh_icon_active));
		}
		
		removeMenuItem = menu.add("Remove");
		removeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if(currentInterfaceState == STATE_REMOVE)
		{
			removeMenuItem.setIcon(getResources().getDrawable(R.drawable._menu_delete_icon_active));
		}
		else
		{
			removeMenuItem.setIcon(getResources().getDrawable(R.drawable._menu_delete_icon_inactive));
		}
		
		removeMenuItem.setNumericShortcut('r');
		
		if(Config.getInstance().configArray.get("bookmarks_panel").equals("YES"))
		{
			bookmarksMenuItem = menu.add("Bookmarks");
			bookmarksMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			bookmarksMenuItem.setIcon(R.drawable._menu_bookmark_icon_inactive);
			bookmarksMenuItem.setNumericShortcut('b');
			
			// The bookmarks panel is attached only when the config enables it; otherwise
			// bookmarksMenu stays null and the bookmark paths skip it.
			bookmarksMenu = SlidingMenu_Bookmarks.attachBookmarksMenu(this, null);
			bookmarksMenu.setOnCloseListener(new SlidingMenu.OnCloseListener()
			{
				public void onClose()
				{
					bookmarksMenuItem.setIcon(R.drawable._menu_bookmark_icon_inactive);
				}
			});
			
			ListView bookmarksListView = (ListView) bookmarksMenu.findViewById(R.id.bookmarksListView);
			bookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	            {
	            	// The list position indexes DataCache.bookmarks directly, so the adapter must
	            	// show that list in the same order. The issue opens at the bookmarked page,
	            	// and the panel closes half a second later.
	            	Bookmark selectedBookmark = DataCache.getInstance().bookmarks.get(position);
	            	loadIssue(selectedBookmark.issueItem.issueID, selectedBookmark.bookmarkPageNumber);
	            	
	            	Handler timer = new Handler();
	    			timer.postDelayed(new Runnable()
	    			{
	    				public void run()
	    				{
	    					bookmarksMenu.showContent();
	    				}
	    			}, 500);
	            }
	        });
		}
		
		if(Config.getInstance().staticPageIDs.length > 0)
		{
			// Static page i gets the shortcut with character code i+1; the static-page branch of
			// onMenuItemSelected matches that code back to index i.
			for(int i = 0; i < Config.getInstance().staticPageIDs.length; i++)
			{
				MenuItem newMenuItem = menu.add(Config.getInstance().staticPageNames[i]);
				newMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				newMenuItem.setNumericShortcut((char)(i+1));
			}
		}
		
		MenuItem settingsMenuItem = menu.add("Settings");
		settingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		settingsMenuItem.setNumericShortcut('s');
		
		// Attached each time the menu is created; the settings handler and loadIssues reach the
		// panel through this field.
		settingsPanelSlidingMenu = SlidingMenu_Settings.getInstance().attachSettingsPanel(this);
		
		return true;
	}
	
	public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item)
	{
		if(item.getItemId() == R.id.refreshMenuItem)
		{
			loadIssues(0);
		}
		else if(item.getNumericShortcut() == 'r')
		{
			// Closes either panel before toggling remove mode, then rebuilds every tile so buttons
			// match the new mode.
			if(bookmarksMenu != null && bookmarksMenu.isMenuShowing())
			{
				bookmarksMenu.showContent();
			}
			
			if(settingsPanelSlidingMenu != null && settingsPanelSlidingMenu.isMenuShowing())
			{
				settingsPanelSlidingMenu.showContent();
			}
			
			if(currentInterfaceState != STATE_REMOVE)
			{
				currentInterfaceState = STATE_REMOVE;
				item.setIcon(getResources().getDrawable(R.drawable._menu_delete_icon_active));
			}
			else
			{
				currentInterfaceState = STATE_NORMAL;
				item.setIcon(getResources().getDrawable(R.drawable._menu_delete_icon_inactive));
			}
			
			updateIssueListing();
		}
		else if(item.getNumericShortcut() == 'b')
		{
			// Leaving remove mode first keeps the grid in normal mode while a panel is open.
			if(currentInterfaceState == STATE_REMOVE)
			{
				currentInterfaceState = STATE_NORMAL;
				removeMenuItem.setIcon(getResources().getDrawable(R.drawable._menu_delete_icon_inactive));
				
				updateIssueListing();
			}
			
			// If settings is open it is closed first, and bookmarks opens 500 ms later so the two
			// panels are not both sliding.
			if(settingsPanelSlidingMenu != null && settingsPanelSlidingMenu.isMenuShowing())
    		{
    			settingsPanelSlidingMenu.showContent();
    			
    			Handler timer = new Handler();
    			timer.postDelayed(new Runnable()
    			{
    				public void run()
    				{
    					showHideBookmarks();
    				}
    			}, 500);
    		}
			else
			{
				showHideBookmarks();
			}
			
			return false;
		}
		else if(item.getNumericShortcut() == 's')
		{
			if(currentInterfaceState == STATE_REMOVE)
			{
				currentInterfaceState = STATE_NORMAL;
				removeMenuItem.setIcon(getResources().getDrawable(R.drawable._menu_delete_icon_inactive));
				
				updateIssueListing();
			}
			
			if(Config.getInstance().configArray.get("bookmarks_panel").equals("YES"))
			{
				if(bookmarksMenu != null && bookmarksMenu.isMenuShowing())
	    		{
					bookmarksMenu.showContent();
	    			
	    			Handler timer = new Handler();
	    			timer.postDelayed(new Runnable()
	    			{
	    				public void run()
	    				{
	    					showHideSettings();
	    				}
	    			}, 500);
	    		}
				else
				{
					showHideSettings();
				}
			}
			else
			{
				showHideSettings();
			}
			
			return false;
		}
		else if(Config.getInstance().staticPageIDs.length > 0)
		{
			Intent staticIntent = new Intent(this, Activity_GenericWebView.class);
			
			staticIntent.putExtra("content", "");
			staticIntent.putExtra("isAdvert", false);
			staticIntent.putExtra("url", "");
			
			for(int i = 0; i < Config.getInstance().staticPageIDs.length; i++)
			{
				if(item.getNumericShortcut() == (char)(i+1))
				{
					if(!Config.getInstance().staticPageURLs[i].equals(""))
					{
						staticIntent.putExtra("url", Config.getInstance().staticPageURLs[i]);
					}
					else if(!Config.getInstance().staticPageContent[i].equals(""))
					{
						staticIntent.putExtra("content", Config.getInstance().staticPageContent[i]);
					}
					
					// The per-page browser flag is stored as a string, so Boolean.valueOf maps
					// "true" in any case to true and anything else to false.
					staticIntent.putExtra("openURLsInBrowser", Boolean.valueOf(Config.getInstance().staticPageOpenURLsInBrowser[i]));
					
					break;
				}
			}
			
			startActivity(staticIntent);
			
			return false;
		}
		else
		{
			return false;
		}
		
		return true;
	}
	
	public void showHideBookmarks()
	{
		if(bookmarksMenu != null)
		{
			// Toggles the panel. Opening reloads the adapter, switches between the empty message
			// and the list, and labels the group with the first bookmark's issue name.
			if(bookmarksMenu.isMenuShowing())
			{
				bookmarksMenu.showContent();
				
				bookmarksMenuItem.setIcon(R.drawable._menu_bookmark_icon_inactive);
			}
			else
			{
				ListAdapter_Bookmarks.getInstance().updateList(DataCache.getInstance().bookmarks, false);
				
				RelativeLayout issueBookmarkGroupContainer = (RelativeLayout) bookmarksMenu.findViewById(R.id.issueBookmarkGroupContainer);
				
				TextView noBookmarksTextView = (TextView) bookmarksMenu.findViewById(R.id.noBookmarksTextView);
				TextView bookmarksInfoTextView = (TextView) bookmarksMenu.findViewById(R.id.bookmarksInfoTextView);
				TextView issueBookmarkGroupTextView = (TextView) bookmarksMenu.findViewById(R.id.issueBookmarkGroupTextView);
				
				if(DataCache.getInstance().bookmarks.isEmpty())
				{
					issueBookmarkGroupContainer.setVisibility(View.GONE);
					
					noBookmarksTextView.setVisibility(View.VISIBLE);
					bookmarksInfoTextView.setVisibility(View.GONE);
				}
				else
				{
					issueBookmarkGroupContainer.setVisibility(View.VISIBLE);
					
					noBookmarksTextView.setVisibility(View.GONE);
					bookmarksInfoTextView.setVisibility(View.VISIBLE);
					
					issueBookmarkGroupTextView.setText(DataCache.getInstance().bookmarks.get(0).issueItem.issueDisplayName);
				}
				
				bookmarksMenu.showMenu();
				
				bookmarksMenuItem.setIcon(R.drawable._menu_bookmark_icon_active);
			}
		}
	}
	
	public void showHideSettings()
	{
		if(settingsPanelSlidingMenu != null)
		{
			if(settingsPanelSlidingMenu.isMenuShowing())
			{
				settingsPanelSlidingMenu.showContent();
			}
			else
			{
				// Panels are reset before each opening.
				SlidingMenu_Settings.getInstance().resetPanels();
				settingsPanelSlidingMenu.showMenu();
			}
		}
	}
	
	public void onDestroy()
	{
		// Disposes the billing helper and unregisters the feed receiver; registration happens in
		// onCreate, so both are released once per instance.
		super.onDestroy();
		
		if(billingHelper != null)
		{
			billingHelper.dispose();
			billingHelper = null;
		}
		
		if(mainReceiver != null)
		{
			unregisterReceiver(mainReceiver);
			mainReceiver = null;
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Purchase flows start with request code 10001. The helper consumes its own results and
        // everything else goes to super.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	public void forceRefreshListing()
	{
		// Only sets the flag; the load starts in the next onStart or onResume.
		shouldRefreshListing = true;
	}
	
	public void updateDateGroupTextView()
	{
		// Walks the groups in order and keeps the last one whose top is at or above the scroll
		// offset. Example: tops 0, 900 and 1800 with scrollY 1000 show the second group's label.
		int scrollTop = issueScrollView.getScrollY();
		
		for(View issueGridItemsContainer : issueGridItemsContainers)
		{
			if(issueGridItemsContainer.getTop() <= scrollTop)
			{
				TextView tempDateGroupTextView = (TextView) issueGridItemsContainer.findViewById(R.id.dateGroupTextView);
				dateGroupTextView.setText(tempDateGroupTextView.getText());
			}
		}
	}
	
	public void updateDateGroupTextViewToLatest()
	{
		// Needs at least one group. updateIssueListing calls this only after adding one.
		View issueGridItemsContainer = issueGridItemsContainers.get(0);
		
		TextView tempDateGroupTextView = (TextView) issueGridItemsContainer.findViewById(R.id.dateGroupTextView);
		dateGroupTextView.setText(tempDateGroupTextView.getText());
	}
	
	/**
	 * Page 0 means reload from the first page. Other numbers are passed to the feed as they are,
	 * as the load-more bar does.
	 */
	public void loadIssues(int pageNumber)
	{
		// Closing both panels and leaving remove mode happen before the load, so the rebuild when
		// the feed arrives shows normal-mode tiles.
		if(refreshMenuItem != null && pageNumber == 0)
		{
			refreshMenuItem.setIcon(getResources().getDrawable(R.drawable._menu_refresh_icon_active));
		}
		
		if(bookmarksMenu != null && bookmarksMenu.isMenuShowing())
		{
			bookmarksMenu.showContent();
		}
		
		if(settingsPanelSlidingMenu != null && settingsPanelSlidingMenu.isMenuShowing())
		{
			settingsPanelSlidingMenu.showContent();
		}
		
		if(currentInterfaceState == STATE_REMOVE)
		{
			currentInterfaceState = STATE_NORMAL;
			removeMenuItem.setIcon(getResources().getDrawable(R.drawable._menu_delete_icon_inactive));
			
			updateIssueListing();
		}
		
		if(loadMoreView != null)
		{
			loadMoreView.findViewById(R.id.loadMoreContentContainer).setVisibility(View.GONE);
			loadMoreView.findViewById(R.id.loadMoreContentContainerLoading).setVisibility(View.VISIBLE);
		}
		
		// Maps page 0 to the configured first page, "0" or "1", and scrolls back to the top; later
		// pages keep the current scroll position.
		int feedPageNumber = pageNumber;
		if(pageNumber == 0)
		{
			feedPageNumber = Integer.parseInt(Config.getInstance().configArray.get("pagination_start"));
			
			issueScrollView.smoothScrollTo(0,0);
		}
		
		// Without a connection feedFailed runs at once and no overlay is shown. Otherwise the
		// receiver later gets the loaded or failed broadcast.
		if(isNetworkAvailable())
		{
			showLoadingOverlay();
			
			DataCache.getInstance().loadFeed(feedPageNumber);
		}
		else
		{
			feedFailed();
		}
		
		shouldRefreshListing = false;
	}
	
	public void feedLoaded()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setIcon(getResources().getDrawable(R.drawable._menu_refresh_icon_inactive));
		}
		
		// Without billing the cache is saved and the grid rebuilt straight away. Otherwise the
		// inventory query runs first, and the save and rebuild happen in its callback.
		if(!(Config.getInstance().configArray.get("has_in_app_purchases").equals("YES") || Config.getInstance().configArray.get("has_in_app_subscriptions").equals("YES")) || Config.getInstance().configArray.get("android_rsa_public_key").isEmpty())
		{
			DataCache.getInstance().saveCacheToDisk();
			hideLoadingOverlay();
			
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					updateIssueListing();
				}
			});
		}
		else
		{
			// Asks for details only for issues with a product ID whose price is still empty, so
			// prices already fetched are not asked for again.
			ArrayList<String> currentIssueListingSKUs = new ArrayList<String>(0);
			for (Issue tempIssue : DataCache.getInstance().issueListing)
			{
			    if(!tempIssue.issueProductID.isEmpty() && tempIssue.issuePrice.isEmpty())
			    {
			    	currentIssueListingSKUs.add(tempIssue.issueProductID);
			    }
			}
			
			if(billingHelper != null)
			{
				// Clears the helper's in-progress flag so the new async call is not refused
				// because an earlier one is still marked as running.
				billingHelper.flagEndAsync();
				
				if(Activity_LoadingOverlay.instance != null)
				{
					Activity_LoadingOverlay.setLoadingText("Loading Purchases");
				}
				
				billingHelper.queryInventoryAsync(true, currentIssueListingSKUs, new IabHelper.QueryInventoryFinishedListener()
				{
					public void onQueryInventoryFinished(IabResult result, final Inventory inventory)
					{
						if (result.isSuccess())
						{
							for (Issue tempIssue : DataCache.getInstance().issueListing)
							{
							    if(!tempIssue.issueProductID.isEmpty())
							    {
							    	// An issue counts as covered by a subscription when an owned
							    	// option with purchase state 0 has, at the same index in the
							    	// pipe-separated permissions list, the issue's permission.
							    	// Example: options "a|b" and permissions "x|y", owning b
							    	// covers issues whose permission is "y".
							    	boolean hasSubscription = false;
									
							    	if(Config.getInstance().configArray.get("has_in_app_subscriptions").equals("YES"))
							    	{
							    		String[] subscriptionOptions = Config.getInstance().configArray.get("android_subscription_options").split("\\|");
										String[] subscriptionPermissions = Config.getInstance().configArray.get("android_subscription_permissions").split("\\|");
										
										for(String tempSubscriptionOption : subscriptionOptions)
										{
											if(inventory.hasPurchase(tempSubscriptionOption))
							        		{
												int subscriptionIndex = Arrays.asList(subscriptionOptions).indexOf(tempSubscriptionOption);
												
												Purchase subscriptionPurchase = inventory.getPurchase(tempSubscriptionOption);
												if(subscriptionPurchase.getPurchaseState() == 0)
												{
													if(tempIssue.issuePermission.equals(subscriptionPermissions[subscriptionIndex]))
													{
														hasSubscription = true;
														
														break;
													}
												}
							        		}
										}
							    	}
									
									if(inventory.hasPurchase(tempIssue.issueProductID) || (Config.getInstance().configArray.get("has_in_app_subscriptions").equals("YES") && hasSubscription))
									{
										// Purchased is only ever set to true here, never cleared,
										// so a lapsed subscription does not unmark an issue in
										// this loop.
										tempIssue.issuePurchased = true;
									}
									
									if(inventory.hasDetails(tempIssue.issueProductID))
									{
										final SkuDetails tempIssueSKUDetails = inventory.getSkuDetails(tempIssue.issueProductID);
										tempIssue.issuePrice = tempIssueSKUDetails.getPrice();
									}
							    }
							}
						}
						
						// Runs whether or not the query succeeded, so the overlay closes and the
						// grid rebuilds from whatever state the cache has.
						DataCache.getInstance().saveCacheToDisk();
						hideLoadingOverlay();
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								updateIssueListing();
							}
						});
					}
				});
			}
		}
	}
	
	public void feedFailed()
	{
		// Ends a load that could not run or failed: resets the refresh icon, closes the overlay
		// and shows a short toast.
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setIcon(getResources().getDrawable(R.drawable._menu_refresh_icon_inactive));
		}
		
		hideLoadingOverlay();
		Toast.makeText(getApplicationContext(), "A connection error occurred", Toast.LENGTH_SHORT).show();
	}
	
	public void showLoadingOverlay()
	{
		// Opens the overlay activity with a fade. A second later its text changes to "Fetching
		// Issues", but only if the overlay has set its static instance by then.
		Intent myIntent = new Intent(this, Activity_LoadingOverlay.class);
		startActivity(myIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.nothing);
		
		Handler timer = new Handler();
		timer.postDelayed(new Runnable()
		{
			public void run()
			{
				if(Activity_LoadingOverlay.instance != null)
				{
					Activity_LoadingOverlay.setLoadingText("Fetching Issues");
				}
			}
		}, 1000);
	}
	
	public void hideLoadingOverlay()
	{
		// Does nothing if the overlay never registered its instance. Otherwise it shows "Done",
		// finishes the overlay and fades it out.
		if(Activity_LoadingOverlay.instance != null)
		{
			Activity_LoadingOverlay.setLoadingText("Done");
			Activity_LoadingOverlay.instance.finish();
			Activity_LoadingOverlay.instance.overridePendingTransition(R.anim.nothing, R.anim.fade_out);
		}
	}
	
	public void updateIssueListing()
	{
		// An empty listing leaves the existing views alone, so the previous grid stays on screen.
		if(DataCache.getInstance().issueListing.size() != 0)
		{
			issueScrollViewIssueContainer.removeAllViews();
			issueGridItemsContainers.clear();
			
			String issueGrouping = Config.getInstance().configArray.get("pdf_grouping");
			boolean hadGroupText = true;
			// The sentinel differs from every formatted date and from "", so the first issue
			// always opens a new group.
			String currentGroupString = "initial";
			
			String dateFormatString = "";
			// With no grouping every issue formats to "", so the whole listing goes into one group
			// whose header is hidden.
			if(issueGrouping.equals(""))
			{
				hadGroupText = false;
				
				View dateGroupContainer = findViewById(R.id.dateGroupContainer);
				dateGroupContainer.setVisibility(View.GONE);
			}
			else
			{
				if(issueGrouping.equals("year"))
				{
					dateFormatString = "yyyy";
				}
				else if(issueGrouping.equals("month"))
				{
					dateFormatString = "MMMM yyyy";
				}
				else if(issueGrouping.equals("day"))
				{
					dateFormatString = "dd MMMM yyyy";
				}
			}
			
			Calendar cal = Calendar.getInstance();
			
			// These locals shadow the fields of the same names. The table matches the one in
			// onGlobalLayout.
			int gridItemPadding, maxColumns;
			if(DataCache.getInstance().isTablet)
			{
				gridItemPadding = convertDipToPx(20f);
				
				if(isLandscape)
				{
					if(DataCache.getInstance().screenSize <= 7d)
					{
						maxColumns = 3;
					}
					else if(DataCache.getInstance().screenSize <= 9d)
					{
						maxColumns = 4;
					}
					else
					{
						maxColumns = 5;
					}
				}
				else
				{
					if(DataCache.getInstance().screenSize <= 7d)
					{
						maxColumns = 2;
					}
					else if(DataCache.getInstance().screenSize <= 9d)
					{
						maxColumns = 3;
					}
					else
					{
						maxColumns = 4;
					}
				}
			}
			else
			{
				gridItemPadding = convertDipToPx(10f);
				if(isLandscape)
				{
					maxColumns = 2;
				}
				else
				{
					maxColumns = 1;
				}
			}
			
			ViewGroup currentIssueGroupContainer = null;
			GridLayout issueGridContainer = null;
			
			// Starts a new group container whenever the formatted date changes between consecutive
			// issues. Equal dates that are not next to each other make separate groups.
			for (Issue issue : DataCache.getInstance().issueListing)
			{
				String tempGroupString = "";
				
				if(hadGroupText)
				{
					// Publish times are seconds, hence the factor of 1000 for Calendar.
					cal.setTimeInMillis(issue.issuePublishDateTime * 1000L);
					tempGroupString = DateFormat.format(dateFormatString, cal).toString();
				}
				
		    	if(!currentGroupString.equals(tempGroupString))
		    	{
		    		// A container is attached only when the next group starts, or after the loop
		    		// for the last one, so the list and the view order match.
		    		if(currentIssueGroupContainer != null)
		    		{
		    			issueScrollViewIssueContainer.addView(currentIssueGroupContainer);
		    			issueGridItemsContainers.add(currentIssueGroupContainer);
		    		}
		    		
		    		currentIssueGroupContainer = (ViewGroup)getLayoutInflater().inflate(R.layout.issue_grid_container, issueScrollViewIssueContainer, false);
		    		issueGridContainer = (GridLayout) currentIssueGroupContainer.findViewById(R.id.issueGridContainer);
		            
		            // Half padding at the sides plus the tile width formula in
		            // makeNewIssueGridItem fills the width. Ungrouped containers get their top
		            // margin removed and 10 dp padding on every side instead.
		            issueGridContainer.setPadding(gridItemPadding/2, gridItemPadding, gridItemPadding/2, 0);
		            
		            if(!hadGroupText)
		            {
		            	RelativeLayout.LayoutParams gridContainerLayout = (RelativeLayout.LayoutParams)issueGridContainer.getLayoutParams();
			            gridContainerLayout.setMargins(0,0,0,0);
			            issueGridContainer.setLayoutParams(gridContainerLayout);
		            }
		            
		            issueGridContainer.setColumnCount(maxColumns);
		            
		            currentGroupString = tempGroupString;
		            
		            if(currentGroupString.equals(""))
					{
						View dateGroupContainer = currentIssueGroupContainer.findViewById(R.id.dateGroupContainer);
						dateGroupContainer.setVisibility(View.GONE);
						
						issueGridContainer.setPadding(convertDipToPx(10f),convertDipToPx(10f),convertDipToPx(10f),convertDipToPx(10f));
					}
					else
					{
						TextView dateGroupTextView = (TextView)currentIssueGroupContainer.findViewById(R.id.dateGroupTextView);
						dateGroupTextView.setText(currentGroupString);
						dateGroupTextView.setTextColor(Color.parseColor(Config.getInstance().configArray.get("group_bar_text_color")));
					}
		    	}
		    	
		    	// Always set by this point, because the sentinel forces a container on the first
		    	// issue.
		    	if(issueGridContainer != null)
		    	{
		    		View issueGridItem = makeNewIssueGridItem(issue);
		        	
		        	issueGridContainer.addView(issueGridItem);
		    	}
			}
			
			if(currentIssueGroupContainer != null)
    		{
    			issueScrollViewIssueContainer.addView(currentIssueGroupContainer);
    			issueGridItemsContainers.add(currentIssueGroupContainer);
    		}
			
			// On the first page the fixed header shows the first group's label; when more pages
			// are loaded the header keeps following the scroll position.
			if(DataCache.getInstance().issueListingPageNumber == Integer.parseInt(Config.getInstance().configArray.get("pagination_start")))
			{
				updateDateGroupTextViewToLatest();
			}
			
			// Decides whether another page exists. With pagination_start "0" and 3 pages, page 1
			// shows the bar and page 2 does not. With "1" and 3 pages, pages 1 and 2 show it and
			// page 3 does not.
			if(DataCache.getInstance().totalPages > 1)
			{
				boolean addLoadMoreView = false;
				
				if(Config.getInstance().configArray.get("pagination_start").equals("0"))
				{
					if(DataCache.getInstance().issueListingPageNumber < DataCache.getInstance().totalPages - 1)
					{
						addLoadMoreView = true;
					}
				}
				else if(Config.getInstance().configArray.get("pagination_start").equals("1"))
				{
					if(DataCache.getInstance().issueListingPageNumber < DataCache.getInstance().totalPages)
					{
						addLoadMoreView = true;
					}
				}
				
				if(addLoadMoreView)
				{
					if(loadMoreView == null)
					{
						// The click shows the spinner and asks for the next page. The reused view
						// is reset to its idle look below on each rebuild.
						loadMoreView = getLayoutInflater().inflate(R.layout.issue_grid_container_load_more, issueScrollViewIssueContainer, false);
						
						loadMoreView.findViewById(R.id.loadMoreBar).setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								loadMoreView.findViewById(R.id.loadMoreContentContainer).setVisibility(View.GONE);
								loadMoreView.findViewById(R.id.loadMoreContentContainerLoading).setVisibility(View.VISIBLE);
								
								loadIssues(DataCache.getInstance().issueListingPageNumber + 1);
							}
						});
					}
					
					loadMoreView.findViewById(R.id.loadMoreContentContainer).setVisibility(View.VISIBLE);
					loadMoreView.findViewById(R.id.loadMoreContentContainerLoading).setVisibility(View.GONE);
					
					issueScrollViewIssueContainer.addView(loadMoreView);
				}
			}
			
			// Rechecks the library bar after every rebuild, since downloads or removals may have
			// changed whether any issue is downloaded.
			showHideLibraryBar();
		}
	}
	
	public View makeNewIssueGridItem(Issue issue)
	{
		return makeNewIssueGridItem(issue, false);
	}
	
	/**
	 * Besides building the tile, this writes the maxColumns and gridItemPadding fields, which
	 * onGlobalLayout also reads. The smaller size adds one column on tablets only and hides the
	 * action button there.
	 */
	public View makeNewIssueGridItem(Issue issue, boolean smallerSize)
	{
		if(DataCache.getInstance().isTablet)
		{
			gridItemPadding = convertDipToPx(20f);
			
			if(isLandscape)
			{
				if(DataCache.getInstance().screenSize <= 7d)
				{
					maxColumns = 3;
				}
				else if(DataCache.getInstance().screenSize <= 9d)
				{
					maxColumns = 4;
				}
				else
				{
					maxColumns = 5;
				}
			}
			else
			{
				if(DataCache.getInstance().screenSize <= 7d)
				{
					maxColumns = 2;
				}
				else if(DataCache.getInstance().screenSize <= 9d)
				{
					maxColumns = 3;
				}
				else
				{
					maxColumns = 4;
				}
			}
		}
		else
		{
			gridItemPadding = convertDipToPx(10f);
			if(isLandscape)
			{
				maxColumns = 2;
			}
			else
			{
				maxColumns = 1;
			}
		}
		
		int tempMaxColumns = maxColumns;
		int tempGridItemPadding = gridItemPadding;
		if(smallerSize && DataCache.getInstance().isTablet)
		{
			tempMaxColumns++;
		}
		
		View issueGridItem;
		if(DataCache.getInstance().isTablet)
		{
			// Inflated against libraryOuterContainer without attaching, so the root gets
			// RelativeLayout params, which the width code below casts to and changes.
			issueGridItem = getLayoutInflater().inflate(R.layout.issue_grid_item_tablet, libraryOuterContainer, false);
		}
		else
		{
			issueGridItem = getLayoutInflater().inflate(R.layout.issue_grid_item_phone, libraryOuterContainer, false);
		}
    	
    	ImageView issueGridItemImageView = (ImageView)issueGridItem.findViewById(R.id.issueGridItemImageView);
    	RelativeLayout gridItemImageContainer = (RelativeLayout) issueGridItem.findViewById(R.id.gridItemImageContainer);
    	
    	// A thumbnail already in memory or on disk is shown without the fade, and its spinner is
    	// hidden at once. Its alpha becomes 1 only if the issue is downloaded; otherwise the
    	// layout's alpha is kept.
    	int memoryCount = MemoryCacheUtils.findCachedBitmapsForImageUri(issue.issueImageThumb, ImageLoader.getInstance().getMemoryCache()).size();
		File imageFile = DiskCacheUtils.findInCache(issue.issueImageThumb, ImageLoader.getInstance().getDiskCache());
		
    	if(memoryCount > 0 || (imageFile != null && imageFile.exists()))
    	{
    		ProgressBar issueGridItemLoadingView = (ProgressBar)issueGridItem.findViewById(R.id.issueGridItemLoadingView);
    		issueGridItemLoadingView.setVisibility(View.GONE);
    		
    		ImageLoader.getInstance().displayImage(issue.issueImageThumb, issueGridItemImageView);
    		
    		if(DataCache.getInstance().isIssueCached(issue.issueID))
    		{
        		issueGridItemImageView.setAlpha(1f);
    		}
    	}
    	else
    	{
        	// For a fresh load the image fades to 0.3, or to 1 for a downloaded issue, while the
        	// spinner fades out and is then hidden. The issue ID comes from the view tag set
        	// further down.
        	ImageLoader.getInstance().displayImage(issue.issueImageThumb, issueGridItemImageView, new ImageLoadingListener()
        	{
    			public void onLoadingStarted(String imageUri, View view) {}
    			public void onLoadingCancelled(String imageUri, View view) {}
    			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
    			
    			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    			{
    				float newAlpha = 0.3f;
    				
    				if(DataCache.getInstance().isIssueCached((Integer)view.getTag()))
    				{
    					newAlpha = 1f;
    				}
    				
    				View parentView = ((View)view.getParent());
    				final ProgressBar issueGridItemLoadingView = (ProgressBar)parentView.findViewById(R.id.issueGridItemLoadingView);
    				
    				ImageView issueImage = (ImageView)view;
    				issueImage.setAlpha(0f);
    				
    				issueImage.animate().setDuration(500).alpha(newAlpha);
    				issueGridItemLoadingView.animate().setDuration(500).alpha(0).setListener(new Animator.AnimatorListener()
        	        {
        				public void onAnimationStart(Animator animation) {}
        				public void onAnimationRepeat(Animator animation) {}
        				public void onAnimationCancel(Animator animation) {}
        				
        				public void onAnimationEnd(Animator animation)
        				{
            				issueGridItemLoadingView.setVisibility(View.GONE);
        				}
        	        });
    			}
    		});
    	}
    	
    	TextView issueGridItemDisplayName = (TextView)issueGridItem.findViewById(R.id.issueGridItemDisplayName);
    	issueGridItemDisplayName.setText(issue.issueDisplayName);
    	
    	View issueGridItemActionButton = issueGridItem.findViewById(R.id.issueGridItemActionButton);
    	ImageView issueGridItemActionButtonBack = (ImageView)issueGridItem.findViewById(R.id.issueGridItemActionButtonBack);
		TextView issueGridItemActionButtonTextView = (TextView)issueGridItem.findViewById(R.id.issueGridItemActionButtonTextView);
		ImageView issueGridItemActionButtonIcon = (ImageView)issueGridItem.findViewById(R.id.issueGridItemActionButtonIcon);
		
    	issueGridItemActionButton.setVisibility(View.VISIBLE);
    	
		if(smallerSize && DataCache.getInstance().isTablet)
		{
			issueGridItemActionButton.setVisibility(View.GONE);
		}
		
    	TextView issueGridItemInfo = (TextView)issueGridItem.findViewById(R.id.issueGridItemInfo);
    	ImageView issueGridItemActionIcon = (ImageView) issueGridItem.findViewById(R.id.issueGridItemActionImageView);
    	
    	String actionButtonText = "";
    	
    	// Normal mode: downloaded issues show "View Issue" in the primary colour with no price or
    	// icon. Paid issues not yet bought show "Purchase" with a cart and price, and the button
    	// stays invisible until a price is known. All others show "Download".
    	if(currentInterfaceState == STATE_NORMAL)
    	{
	    	if(DataCache.getInstance().isIssueCached(issue.issueID))
	    	{
	    		actionButtonText = "View Issue";
	    		issueGridItemActionButtonBack.setBackgroundColor(Color.parseColor(Config.getInstance().configArray.get("primary_color")));
	    		issueGridItemActionButtonBack.setAlpha(1f);
	    		
	    		issueGridItemActionIcon.setVisibility(View.GONE);
	    		issueGridItemInfo.setVisibility(View.GONE);
			}
	    	else
	    	{
	    		issueGridItemActionIcon.setVisibility(View.VISIBLE);
	    		
		    	if(!issue.issueAccess.equals("free") && !issue.issuePurchased)
		    	{
		    		actionButtonText = "Purchase";
		    		
		    		issueGridItemActionIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_cart));
		        	
			        issueGridItemInfo.setVisibility(View.VISIBLE);
			        issueGridItemActionButtonBack.setBackgroundColor(Color.parseColor("#333333"));
			        
			        if(issue.issuePrice.isEmpty())
			        {
		        		issueGridItemActionButton.setVisibility(View.INVISIBLE);
		        	}
		        	else
		        	{
		        		issueGridItemActionButton.setVisibility(View.VISIBLE);
		        	}
				}
		    	else
		    	{
		    		actionButtonText = "Download";
		    		
		    		issueGridItemActionIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_down_arrow));
		    		
		    		issueGridItemInfo.setVisibility(View.GONE);
		    		issueGridItemActionButtonBack.setBackgroundColor(Color.parseColor("#707070"));
				}
	    	}
	    	
	    	issueGridItemActionButtonIcon.setImageDrawable(null);
    	}
    	else if(currentInterfaceState == STATE_REMOVE)
    	{
	    	// Remove mode: only downloaded issues show the Remove button in the secondary colour;
	    	// for the rest the button is invisible but still takes up its space.
	    	if(DataCache.getInstance().isIssueCached(issue.issueID))
			{
	    		issueGridItemActionButtonBack.setBackgroundColor(Color.parseColor(Config.getInstance().configArray.get("secondary_color")));
	            
	            actionButtonText = "Remove";
	            issueGridItemActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_delete));
	            
	            issueGridItemActionButton.setVisibility(View.VISIBLE);
			}
			else
			{
				issueGridItemActionButton.setVisibility(View.INVISIBLE);
			}
	    	
	    	issueGridItemInfo.setVisibility(View.GONE);
	    	issueGridItemActionIcon.setVisibility(View.GONE);
    	}
    	
    	issueGridItemActionButtonTextView.setText(actionButtonText);
    	
    	// The price text is set for any paid issue with a product ID, even where the info view is
    	// hidden above.
    	if(!issue.issueAccess.equals("free") && !issue.issueProductID.isEmpty()) // gets inapp price as long as the pdf doesnt have free access
    	{
    		issueGridItemInfo.setText(issue.issuePrice);
    	}
    	
    	issueGridItemImageView.setTag(issue.issueID);
    	if(currentInterfaceState == STATE_NORMAL)
		{
    		// Free, purchased or already downloaded issues open in the viewer; the rest start a
    		// purchase. In remove mode the image gets no click listener at all.
    		if((!issue.issueAccess.equals("free") && issue.issuePurchased) || (issue.issueAccess.equals("free")) || DataCache.getInstance().isIssueCached(issue.issueID))
        	{
    			issueGridItemImageView.setOnClickListener(new View.OnClickListener()
    	        {
    				public void onClick(View v)
    	            {
    					int issueID = (Integer)v.getTag();
    					loadIssue(issueID);
    	            }
    	        });
        	}
        	else
        	{
        		issueGridItemImageView.setOnClickListener(new View.OnClickListener()
    	        {
    				public void onClick(View v)
    	            {
    					int issueID = (Integer)v.getTag();
    					purchaseIssue(issueID);
    	            }
    	        });
        	}
		}
    	
    	issueGridItemActionButton.setTag(issue.issueID);
    	if(currentInterfaceState == STATE_NORMAL)
		{
    		if((!issue.issueAccess.equals("free") && issue.issuePurchased) || (issue.issueAccess.equals("free")) || DataCache.getInstance().isIssueCached(issue.issueID))
        	{
        		issueGridItemActionButton.setOnClickListener(new View.OnClickListener()
    	        {
    				public void onClick(View v)
    	            {
    					int issueID = (Integer)v.getTag();
    					loadIssue(issueID);
    	            }
    	        });
        	}
        	else
        	{
        		issueGridItemActionButton.setOnClickListener(new View.OnClickListener()
    	        {
    				public void onClick(View v)
    	            {
    					int issueID = (Integer)v.getTag();
    					purchaseIssue(issueID);
    	            }
    	        });
        	}
		}
    	else if(currentInterfaceState == STATE_REMOVE)
    	{
    		// In remove mode the button always asks to remove; makeNewIssueGridItem shows it only
    		// for downloaded issues.
    		issueGridItemActionButton.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View v)
	            {
					int issueID = (Integer)v.getTag();
					removeIssue(issueID);
	            }
	        });
    	}
		
		RelativeLayout.LayoutParams gridItemLayout = (RelativeLayout.LayoutParams)issueGridItem.getLayoutParams();
    	// Width is the screen width minus padding, split across columns and rounded down. Example:
    	// 1280 px, 40 px padding, 4 columns gives 310; the smaller library size uses 5 columns and
    	// gives 248.
    	gridItemLayout.width = (int)Math.floor((deviceScreenWidth - tempGridItemPadding) / tempMaxColumns);
    	issueGridItem.setLayoutParams(gridItemLayout);
    	
    	RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams)gridItemImageContainer.getLayoutParams();
    	if(DataCache.getInstance().isTablet)
		{
    		// Tablet images fill the tile less padding; phone images are a fixed 130 dp wide.
    		// Height follows the page aspect ratio, so width 270 and ratio 0.75 give 360.
    		imageLayout.width = gridItemLayout.width - tempGridItemPadding;	
		}
		else
		{
			imageLayout.width = convertDipToPx(130f);
		}
    	imageLayout.height = (int)Math.floor(imageLayout.width / issue.pageAspectRatio);
    	gridItemImageContainer.setLayoutParams(imageLayout);
		
		return issueGridItem;
	}
	
	public void loadIssue(int issueID)
	{
		loadIssue(issueID, 0);
	}
	
	/**
	 * Page 0 is passed when no page is chosen; bookmarks pass their stored page.
	 */
	public void loadIssue(int issueID, int defaultPage)
	{
		Intent issueViewerIntent = new Intent(this, Activity_IssueViewer.class);
    	issueViewerIntent.putExtra("issueID", issueID);
    	issueViewerIntent.putExtra("defaultPage", defaultPage);
    	startActivity(issueViewerIntent);
	}
	
	public void purchaseIssue(final int issueID)
	{
		// Looks the issue up by ID in the current listing. An unknown ID, or no billing helper,
		// does nothing.
		Issue issue = null;
		for (Issue tempIssue : DataCache.getInstance().issueListing)
		{
		    if(tempIssue.issueID == issueID)
		    {
		    	issue = tempIssue;
		    	
		    	break;
		    }
		}
		
		if(issue != null)
		{
			final String issueDisplayName = issue.issueDisplayName;
			
			if(billingHelper != null)
			{
				billingHelper.flagEndAsync();
				
				billingHelper.launchPurchaseFlow(this, issue.issueProductID, 10001, new IabHelper.OnIabPurchaseFinishedListener()
				{
					public void onIabPurchaseFinished(IabResult result, Purchase info)
					{
						if(result.isSuccess())
						{
							for (Issue purchasedIssue : DataCache.getInstance().issueListing)
							{
							    // Marks as purchased the listing issue whose product ID equals the
							    // returned SKU, records it in analytics, saves, and rebuilds the
							    // grid on the UI thread.
							    if(purchasedIssue.issueProductID.equals(info.getSku()))
							    {
							    	purchasedIssue.issuePurchased = true;
							    	
							    	Analytics.getInstance().trackIssuePurchased(purchasedIssue);
							    	
							    	break;
							    }
							}
							
							DataCache.getInstance().saveCacheToDisk();
							
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									updateIssueListing();
								}
							});
						}
						else
						{
							Toast.makeText(getBaseContext(),
						            "An error occurred in purchasing '" + issueDisplayName + "'", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}
	
	public void purchaseSubscription(final int subscriptionIndex)
	{
		// The index must be valid for the pipe-separated options list and for the settings panel's
		// description and price lists, which this indexes in parallel.
		String[] validSubscriptions = Config.getInstance().configArray.get("android_subscription_options").split("\\|");
		
		if(billingHelper != null)
		{
			billingHelper.flagEndAsync();
			
			billingHelper.launchSubscriptionPurchaseFlow(this, validSubscriptions[subscriptionIndex], 10001, new IabHelper.OnIabPurchaseFinishedListener()
			{
				public void onIabPurchaseFinished(IabResult result, Purchase info)
				{
					if(result.isSuccess())
					{
						Analytics.getInstance().trackSubscriptionPurchased(SlidingMenu_Settings.getInstance().subscriptionDescriptions.get(subscriptionIndex));
						
						// A full reload lets the inventory query in feedLoaded apply the new
						// subscription's permissions to the listing.
						loadIssues(0);
						
						TextView settingsPanelSubscriptionCurrentTextView = (TextView)SlidingMenu_Settings.getInstance().settingsSubscriptionsView.findViewById(R.id.settingsPanelSubscriptionCurrentTextView);
						settingsPanelSubscriptionCurrentTextView.setText(SlidingMenu_Settings.getInstance().subscriptionDescriptions.get(subscriptionIndex) + " - " + SlidingMenu_Settings.getInstance().subscriptionPrices.get(subscriptionIndex));
						
						SlidingMenu_Settings.getInstance().settingsSubscriptionsView.findViewById(R.id.settingsPanelCurrentSubscriptionContainer).setVisibility(View.VISIBLE);
						SlidingMenu_Settings.getInstance().settingsSubscriptionsView.findViewById(R.id.subscriptionItemsContainer).setVisibility(View.GONE);
					}
					else
					{
						Toast.makeText(getBaseContext(),
					            "An error occurred in purchasing the subscription", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	public void removeIssue(final int issueID)
	{
		// Builds the prompt from the issue's display name. If the ID is not in the listing, the
		// quotes are left empty.
		String message = "Are you sure you want to remove '";
		
		for (Issue tempIssue : DataCache.getInstance().issueListing)
		{
		    if(tempIssue.issueID == issueID)
		    {
		    	message += tempIssue.issueDisplayName;
		    	
		    	break;
		    }
		}
		
		message += "'?";
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon)
        		 .setTitle("Remove Issue")
                 .setMessage(message)
                 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                    	 // DataCache reports success; only then is the grid rebuilt, otherwise a
                    	 // toast is shown.
                    	 if(DataCache.getInstance().removeIssue(issueID, true))
                    	 {
                    		 updateIssueListing();
                    	 }
                    	 else
                    	 {
                    		 Toast.makeText(getBaseContext(),
             				        "An error occurred removing the issue", Toast.LENGTH_SHORT).show();
                    	 }
                     }
                 })
                 .setNegativeButton("No", null);
		AlertDialog confirmDialog = dialogBuilder.create();
		  
		confirmDialog.show();
		
		// Platform title and divider views exist only after show, so styling happens afterwards.
		// Either lookup can find nothing, which the null checks allow for.
		int titleId = getResources().getIdentifier("alertTitle", "id", "android");
		View title = confirmDialog.findViewById(titleId);
		if(title != null)
		{
		    ((TextView) title).setTextColor(Color.parseColor(Config.getInstance().configArray.get("primary_color")));
		}
		
		int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
		View titleDivider = confirmDialog.findViewById(titleDividerId);
		if(titleDivider != null)
		{
		    titleDivider.setBackgroundColor(Color.parseColor(Config.getInstance().configArray.get("primary_color")));
		}
	}

	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Counts as online only if there is an active network and it reports itself as connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public int convertDipToPx(float dip)
	{
		// Truncates toward zero. Example: 12.5 dp at density 1.5 is 18.75, giving 18 px.
		return (int) (dip * getResources().getDisplayMetrics().density);
	}
	
	public float convertPxToDip(int px)
	{
		return px / getResources().getDisplayMetrics().density;
	}
	
	// library panel ------------------------------------------------
	
	private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener
	{
	    /**
	     * Returning true makes the detector report a completed tap, which onTouch treats as a
	     * toggle rather than a drag.
	     */
	    public boolean onSingleTapUp(MotionEvent event)
	    {
	        return true;
	    }
	}
	
	private HorizontalScrollView libraryItemsScrollView;
	private LinearLayout libraryItemsContainer;
	private RelativeLayout libraryOuterContainer, libraryBarSpacer, libraryBackground, libraryBackgroundContainer;
	
	private GestureDetector gestureDetector;
	
	/**
	 * libraryOpen is the target state, set when an animation starts. libraryAnimating blocks new
	 * animations and library rebuilds until the backdrop fade ends.
	 */
	private boolean libraryOpen = false, libraryAnimating = false;
	
	/**
	 * Set on touch down so that panel height = heightDifference - current finger y while dragging;
	 * lastYVal gives the direction of the latest move.
	 */
	private int heightDifference = 0, lastYVal = 0;
	private boolean draggingUp = false;
	
	/**
	 * gridItemHeight 0 means not yet measured. libraryContainerHeight is the fully open panel
	 * height, set in onGlobalLayout; the grid sizing fields are rewritten by makeNewIssueGridItem.
	 */
	private int gridItemHeight = 0, libraryContainerHeight = 0,	maxColumns, gridItemPadding;
	
	public boolean onTouch(View v, MotionEvent event)
    {	
		if (gestureDetector.onTouchEvent(event))
		{
			// A single tap toggles the panel over 300 ms; all other touches are read as drag
			// steps.
			animateLibraryOpen(!libraryOpen, true, 300);
        }
        else
        {
	        int currentY = (int) event.getRawY();
	        
	        LinearLayout.LayoutParams libraryOuterContainerLayoutParams = (LinearLayout.LayoutParams) libraryOuterContainer.getLayoutParams();
	        
	        // This local shadows the open-height field, which is reached as
	        // this.libraryContainerHeight below.
	        int libraryContainerHeight = 0 - (currentY - heightDifference);
	        
	        float remainingDistance = 0f;
	        
	        switch (event.getAction() & MotionEvent.ACTION_MASK)
	        {
		        case MotionEvent.ACTION_DOWN:
		        	// Example: touching at y 1500 with the panel 1 px tall gives 1501, so moving
		        	// to y 1200 makes the panel 301 px.
		        	heightDifference = currentY + libraryOuterContainerLayoutParams.height;
		        	lastYVal = currentY;
		            break;
	        
	            case MotionEvent.ACTION_MOVE:
	            	draggingUp = lastYVal > currentY;
	            	
	            	lastYVal = currentY;
	            	
		            // The panel follows the finger only while the height is positive and no taller
		            // than the open height. The backdrop shows at a matching alpha: 301 of 600
		            // gives about 0.376.
		            if(currentY - heightDifference < 0 && libraryContainerHeight <= this.libraryContainerHeight)
		            {
		            	libraryOuterContainerLayoutParams.height = libraryContainerHeight;
		            	
		            	float newAlpha = ((float)libraryContainerHeight/this.libraryContainerHeight)*0.75f;
		            	
		            	libraryBackground.setVisibility(View.VISIBLE);
		            	libraryBackground.setAlpha(newAlpha);
		            	
		            	libraryOuterContainer.setLayoutParams(libraryOuterContainerLayoutParams);
		            }
	            	break;
	            	
	            case MotionEvent.ACTION_UP:
	            	// The panel finishes in the last drag direction, with a time that scales with
	            	// the distance left. Example: dragging up at 301 of 600 leaves about 0.498, so
	            	// round(300 * 0.498) = 149 ms; the dip conversion cancels out.
	            	if(draggingUp)
        			{
	            		remainingDistance = 1f-(convertPxToDip(libraryContainerHeight) / convertPxToDip(this.libraryContainerHeight));
	            	}
	            	else
        			{
	            		remainingDistance = (convertPxToDip(libraryContainerHeight) / convertPxToDip(this.libraryContainerHeight));
        			}
	            	
	            	animateLibraryOpen(draggingUp, false, Math.abs(Math.round(300*remainingDistance)));
	            	
	                break;
	        }
	        
	        rootLayout.invalidate();
        }
        
        // Every touch on the bar is consumed, including ones that change nothing.
        return true;
    }
	
	public void showHideLibraryBar()
	{
		// Skipped while an animation runs, so the bar's visibility does not change in the middle
		// of an animation.
		if(!libraryAnimating)
		{
			if(DataCache.getInstance().isAnyIssueCached())
			{
				libraryBarSpacer.setVisibility(View.VISIBLE);
				libraryBackgroundContainer.setVisibility(View.VISIBLE);
				libraryOuterContainer.setVisibility(View.VISIBLE);
				
				updateLibrary();
			}
			else
			{
				// With nothing downloaded the panel closes after 300 ms if it was open, and the
				// bar hides at 600 ms, after that close ends; if it was closed it hides after 1
				// ms.
				int closeDelay = 1;
				
				if(libraryOpen)
				{
					closeDelay = 600;
					
					Handler animateHandler = new Handler();
					animateHandler.postDelayed(new Runnable()
					{
						public void run()
						{
							animateLibraryOpen(false);
						}
					}, 300);
				}
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						libraryBarSpacer.setVisibility(View.GONE);
						libraryBackgroundContainer.setVisibility(View.GONE);
						libraryOuterContainer.setVisibility(View.GONE);
						
						updateLibrary();
					}
				}, closeDelay);
			}
		}
	}
	
	public void updateLibrary()
	{
		if(!libraryAnimating)
		{
			// Refills the library row from DataCache.cachedIssues with the same tile builder as
			// the grid, so tile state follows currentInterfaceState.
			libraryItemsContainer.removeAllViews();
			
			boolean smallerSize = false;
			
			// Same 80% test as onGlobalLayout, but on the measured tile height. While that is
			// still 0 the result depends only on the scroll view height.
			if((gridItemHeight + convertDipToPx(60f)) > Math.round((issueScrollView.getHeight() + convertDipToPx(60f)) * 0.8f))
			{
				smallerSize = true;
			}
			
			for (Issue tempIssue : DataCache.getInstance().cachedIssues)
			{
				View issueGridItem = makeNewIssueGridItem(tempIssue, smallerSize);
				
				libraryItemsContainer.addView(issueGridItem);
			}
		}
	}
	
	public void animateLibraryOpen(boolean animateOpen)
	{
		animateLibraryOpen(animateOpen, false, 300);
	}
	
	public void animateLibraryOpen(boolean animateOpen, boolean fromTouch, int animationDuration)
	{
		// Calls made while an animation runs are dropped, not queued.
		if(!libraryAnimating)
		{
			libraryAnimating = true;
			
			final LinearLayout.LayoutParams libraryOuterContainerLayoutParams = (LinearLayout.LayoutParams) libraryOuterContainer.getLayoutParams();
	        
	        // Closing goes to 1 px rather than 0, and the backdrop fades fully out.
	        int newLibraryOuterContainerHeight = 1;
	        float newLibraryBackgroundAlpha = 0f;
	        
			if(animateOpen)
			{
				newLibraryOuterContainerHeight = libraryContainerHeight;
				newLibraryBackgroundAlpha = 0.75f;
				
				libraryBackground.setClickable(true);
				
				// A tap from the bar makes the backdrop visible at alpha 0 so it can fade in;
				// other openings leave its visibility as it is.
				if(fromTouch)
				{
					libraryBackground.setVisibility(View.VISIBLE);
					libraryBackground.setAlpha(0f);
				}
			}
			else
			{
				libraryBackground.setClickable(false);
			}
			
			// The height animates from its current value, so an opening or closing that starts
			// mid-drag continues from where the finger left it.
			ValueAnimator libraryContainerAnimator = ValueAnimator.ofInt(libraryOuterContainerLayoutParams.height, newLibraryOuterContainerHeight);
			libraryContainerAnimator.setDuration(animationDuration);
			libraryContainerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		    {
				public void onAnimationUpdate(ValueAnimator animation)
				{
					libraryOuterContainerLayoutParams.height = (Integer) animation.getAnimatedValue();
					libraryOuterContainer.requestLayout();
				}
		    });
			libraryContainerAnimator.start();
			
			// The backdrop fade has the same duration as the height animation, and its end is what
			// clears libraryAnimating.
			libraryBackground.animate().alpha(newLibraryBackgroundAlpha).setDuration(animationDuration).setListener(new Animator.AnimatorListener()
	        {
				public void onAnimationCancel(Animator animation) {}
				public void onAnimationRepeat(Animator animation) {}
				public void onAnimationStart(Animator animation) {}
				
				public void onAnimationEnd(Animator animation)
				{
					libraryAnimating = false;
				}
	        });
			
			libraryOpen = animateOpen;
		}
	}
}
