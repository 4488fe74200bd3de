/*
 * Builds a right-hand sliding bookmarks panel for an activity and wires up its list and its remove
 * and add dialogs. attachBookmarksMenu sizes the panel from the screen width and inflates its
 * layout. It then picks one of two modes: issue-scoped when an issue is passed, or all-bookmarks
 * when it is null. Both dialogs change the shared DataCache.getInstance().bookmarks list, then
 * rebuild the shared ListAdapter_Bookmarks list and reset the header and empty-state views. In
 * issue mode, parentActivity must be an Activity_IssueViewer, because the dialogs cast it to
 * refresh the current page's bookmark status.
 */
package com.jalrarel.soltelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class SlidingMenu_Bookmarks {

	/**
	 * Returns a fully configured menu whose visible state depends on whether issueItem is null. A
	 * null issue lists every bookmark with an issue-name header; a non-null issue lists only that
	 * issue's bookmarks and enables the add button.
	 */
	public static SlidingMenu attachBookmarksMenu(final Activity parentActivity, final Issue issueItem) {
		// set the parameters for the sliding menu width
		DisplayMetrics dm = new DisplayMetrics();
		parentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The divisor sets how much content stays visible beside the open menu, so phones get a
		// wider panel. For example, a 1080px phone gives round(1080 / 10) = 108px of content,
		// while a 1600px tablet gives 400px.
		int screenSpace = 4;
		if (DataCache.getInstance().isPhone)
			screenSpace = 10;
		int menuOffset = (int) Math.round((double) dm.widthPixels / screenSpace);

		SlidingMenu bookmarksMenu = new SlidingMenu(parentActivity,SlidingMenu.SLIDING_CONTENT);
		bookmarksMenu.setMode(SlidingMenu.RIGHT);
		// With TOUCHMODE_NONE, swipes on the content cannot open the menu, so it has to be toggled
		// from code.
		bookmarksMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		// Converts 5dp to pixels, so a density of 2.0 gives a 10px shadow.
		bookmarksMenu.setShadowWidth((int) (5 * parentActivity.getResources().getDisplayMetrics().density));
		bookmarksMenu.setShadowDrawable(R.drawable._gradient_right);
		bookmarksMenu.setBehindOffset(menuOffset);
		bookmarksMenu.setFadeDegree(0.9f);
		bookmarksMenu.setFadeEnabled(true);
		bookmarksMenu.setBehindScrollScale(0.075f);
		bookmarksMenu.setMenu(R.layout.slidingmenu_bookmarks);

		// These lookups only work after setMenu has inflated the layout; run earlier, they would
		// return null.
		final RelativeLayout issueBookmarkGroupContainer = (RelativeLayout) bookmarksMenu.findViewById(R.id.issueBookmarkGroupContainer);
		final TextView noBookmarksTextView = (TextView) bookmarksMenu.findViewById(R.id.noBookmarksTextView);
		final TextView bookmarksInfoTextView = (TextView) bookmarksMenu.findViewById(R.id.bookmarksInfoTextView);
		final TextView issueBookmarkGroupTextView = (TextView) bookmarksMenu.findViewById(R.id.issueBookmarkGroupTextView);

		// The configured value must be a colour string that Color.parseColor accepts, or building
		// the menu throws.
		issueBookmarkGroupTextView.setTextColor(Color.parseColor(Config.getInstance().configArray.get("group_bar_text_color")));
		// Issue mode hides the group header, since every row belongs to the same issue. The empty
		// text is chosen by checking for any cached bookmark with a matching issueID.
		if (issueItem != null) {
			boolean issueHasBookmarks = false;
			for (Bookmark tempBookmark : DataCache.getInstance().bookmarks) {
				if (tempBookmark.issueItem.issueID == issueItem.issueID) {
					issueHasBookmarks = true;
					break;
				}
			}
			issueBookmarkGroupContainer.setVisibility(View.GONE);
			if (issueHasBookmarks) {
				noBookmarksTextView.setVisibility(View.GONE);
				bookmarksInfoTextView.setVisibility(View.VISIBLE);
			}
			else {
				noBookmarksTextView.setVisibility(View.VISIBLE);
				bookmarksInfoTextView.setVisibility(View.GONE);
				noBookmarksTextView.setText("You currently have no items in this issue's Bookmarks list");
			}
		}
		else if (!DataCache.getInstance().bookmarks.isEmpty()) {
			issueBookmarkGroupContainer.setVisibility(View.VISIBLE);
			noBookmarksTextView.setVisibility(View.GONE);
			bookmarksInfoTextView.setVisibility(View.VISIBLE);
			issueBookmarkGroupTextView.setText(DataCache.getInstance().bookmarks.get(0).issueItem.issueDisplayName);
		}
		else {
			issueBookmarkGroupContainer.setVisibility(View.GONE);
			noBookmarksTextView.setVisibility(View.VISIBLE);
			bookmarksInfoTextView.setVisibility(View.GONE);
			noBookmarksTextView.setText("You currently have no items in your Bookmarks list");
		}

		ListView bookmarksListView = (ListView) bookmarksMenu.findViewById(R.id.bookmarksListView);
		// attach the shared bookmarks list adapter
		bookmarksListView.setAdapter(ListAdapter_Bookmarks.getInstance());
		
		bookmarksListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The count check keeps getItem from being called on an empty adapter, because
				// onScroll also fires on layout when there are no rows.
				if (ListAdapter_Bookmarks.getInstance().getCount() > 0) {
					String issueDisplayName = ListAdapter_Bookmarks.getInstance().getItem(firstVisibleItem).issueItem.issueDisplayName;
					// The header is only updated when the top row's issue differs, so most scroll
					// callbacks skip setText.
					if (!issueBookmarkGroupTextView.getText().equals(issueDisplayName))
						issueBookmarkGroupTextView.setText(ListAdapter_Bookmarks.getInstance().getItem(firstVisibleItem).issueItem.issueDisplayName);
				}
			}
		});
		bookmarksListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parentActivity);
				dialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Remove bookmark")
				.setMessage("Are you sure you want to remove this bookmark?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						// The position was captured at long-press time and is looked up again only
						// when Yes is pressed.
						Bookmark bookmarkToRemove = ListAdapter_Bookmarks.getInstance().getItem(position);
						// The bookmark is removed by issue display name, publish date-time and
						// page number, not by object reference.
						DataCache.getInstance().removeBookmark(bookmarkToRemove.issueItem.issueDisplayName, bookmarkToRemove.issueItem.issuePublishDateTime, bookmarkToRemove.bookmarkPageNumber, true);
						// rerun the list updating with the current issueDisplayName
						// (if the issue isn't null we are in the issue viewer activity and only want
						// this bookmarks menu to show the bookmarks for the current issue)
						ArrayList<Bookmark> bookmarksList = new ArrayList<Bookmark>(0);
						// The rebuild matches on display name plus publish date-time. The
						// empty-state check further down matches on issueID instead.
						if (issueItem != null) {
							for (Bookmark tempBookmark : DataCache.getInstance().bookmarks) {
								if (tempBookmark.issueItem.issueDisplayName.equals(issueItem.issueDisplayName) && tempBookmark.issueItem.issuePublishDateTime == issueItem.issuePublishDateTime)
									bookmarksList.add(tempBookmark);
							}
						}
						else
							bookmarksList.addAll(DataCache.getInstance().bookmarks);
						// The second argument is true only in issue mode, matching the filtering
						// done just above.
						ListAdapter_Bookmarks.getInstance().updateList(bookmarksList, issueItem != null);
						// update the bookmark active icon if the user unbookmarked the current page
						if (issueItem != null) {
							// This cast throws if an issue was passed but the host activity is not
							// an Activity_IssueViewer.
							Activity_IssueViewer tempIssueViewer = (Activity_IssueViewer) parentActivity;
							tempIssueViewer.checkCurrentPageBookmarkStatus();
							// also make sure to update the text if the user removed the last bookmark item
							boolean issueHasBookmarks = false;
							for (Bookmark tempBookmark : DataCache.getInstance().bookmarks) {
								if (tempBookmark.issueItem.issueID == issueItem.issueID) {
									issueHasBookmarks = true;
									break;
								}
							}
							issueBookmarkGroupContainer.setVisibility(View.GONE);
							if (issueHasBookmarks) {
								noBookmarksTextView.setVisibility(View.GONE);
								bookmarksInfoTextView.setVisibility(View.VISIBLE);
							}
							else {
								noBookmarksTextView.setVisibility(View.VISIBLE);
								bookmarksInfoTextView.setVisibility(View.GONE);
								noBookmarksTextView.setText("You currently have no items in this issue's Bookmarks list");
							}
						}
						else {
							if (DataCache.getInstance().bookmarks.isEmpty()) {
								issueBookmarkGroupContainer.setVisibility(View.GONE);
								noBookmarksTextView.setVisibility(View.VISIBLE);
								bookmarksInfoTextView.setVisibility(View.GONE);
								noBookmarksTextView.setText("You currently have no items in your Bookmarks list");
							}
							else {
								issueBookmarkGroupContainer.setVisibility(View.VISIBLE);
								noBookmarksTextView.setVisibility(View.GONE);
								bookmarksInfoTextView.setVisibility(View.VISIBLE);
								// After a removal, the header shows the issue of whichever
								// bookmark is now first in the cache.
								issueBookmarkGroupTextView.setText(DataCache.getInstance().bookmarks.get(0).issueItem.issueDisplayName);
							}
						}
					}})
				 .setNegativeButton("No", null);
				AlertDialog confirmDialog = dialogBuilder.create();
				confirmDialog.show();
				
				// update the dialog title and divider colors
				int titleId = parentActivity.getResources().getIdentifier("alertTitle", "id", "android");
				View title = confirmDialog.findViewById(titleId);
				if (title != null) {
					((TextView)title).setTextColor(Color.parseColor(Config.getInstance().configArray.get("primary_color")));
				}				
				int titleDividerId = parentActivity.getResources().getIdentifier("titleDivider", "id", "android");
				View titleDivider = confirmDialog.findViewById(titleDividerId);
				if (titleDivider != null) {
					titleDivider.setBackgroundColor(Color.parseColor(Config.getInstance().configArray.get("primary_color")));
				}
				// Returning true consumes the long-press, so no ordinary item click fires as well.
				return true; }
		});
		
		final ImageView addBookmarkButton = (ImageView)bookmarksMenu.findViewById(R.id.addBookmarkButton);
		// just hide the add bookmark button if the current issue is null
		if (issueItem == null)
			addBookmarkButton.setVisibility(View.GONE);
		// otherwise add a listener so the user can add a bookmark (on the current page) using the button
		else {
			addBookmarkButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The icon stays active while the dialog is open. The Add, Cancel and dismiss
					// paths each set it back to inactive.
					addBookmarkButton.setImageResource(R.drawable._add_bookmark_icon_active);
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle("Bookmark Current Page");
					final EditText input = new EditText(v.getContext());
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					input.setHint("Description (optional)");
					// A fully transparent background removes the field's default box, leaving only
					// the hint and the text.
					input.setBackgroundColor(Color.parseColor("#00000000"));
					builder.setView(input);
					builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The page is read from issueItem.currentPage when Add is pressed, and
							// the description may be empty. On a false return, only the error
							// toast is shown and the list is left alone.
							if (DataCache.getInstance().addBookmark(issueItem, issueItem.currentPage, input.getText().toString())) {
								Toast.makeText(parentActivity.getApplicationContext(), "Bookmark added", Toast.LENGTH_SHORT).show();
								// rerun the list updating with the current issueDisplayName
								ArrayList<Bookmark> bookmarksList = new ArrayList<Bookmark>(0);
								for (Bookmark tempBookmark : DataCache.getInstance().bookmarks) {
									if (tempBookmark.issueItem.issueDisplayName.equals(issueItem.issueDisplayName) && tempBookmark.issueItem.issuePublishDateTime == issueItem.issuePublishDateTime)
										bookmarksList.add(tempBookmark);
								}
								// Always issue mode here, because this button is only wired up
								// when issueItem is not null.
								ListAdapter_Bookmarks.getInstance().updateList(bookmarksList, true);
								// update the bookmark add/remove icon
								Activity_IssueViewer tempIssueViewer = (Activity_IssueViewer) parentActivity;
								tempIssueViewer.checkCurrentPageBookmarkStatus();
								// also make sure to update the text if the user just added their first bookmark
								boolean issueHasBookmarks = false;
								for (Bookmark tempBookmark : DataCache.getInstance().bookmarks) {
									if (tempBookmark.issueItem.issueID == issueItem.issueID) {
										issueHasBookmarks = true;
										break;
									}
								}
								issueBookmarkGroupContainer.setVisibility(View.GONE);
								if (issueHasBookmarks) {
									noBookmarksTextView.setVisibility(View.GONE);
									bookmarksInfoTextView.setVisibility(View.VISIBLE);
								}
								else {
									noBookmarksTextView.setVisibility(View.VISIBLE);
									bookmarksInfoTextView.setVisibility(View.GONE);
									noBookmarksTextView.setText("You currently have no items in this issue's Bookmarks list");
								}
							}
							else
								Toast.makeText(parentActivity.getApplicationContext(), "Error adding bookmark", Toast.LENGTH_SHORT).show();

							addBookmarkButton.setImageResource(R.drawable._add_bookmark_icon_inactive);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling also triggers the dismiss listener below, so the icon
							// reset here overlaps with it.
							dialog.cancel();
							addBookmarkButton.setImageResource(R.drawable._add_bookmark_icon_inactive);
						}
					});
					AlertDialog addBookmarkDialog = builder.create();
					// The dismiss listener runs however the dialog closes, including a back press
					// or an outside tap that skip both buttons. It resets the icon and tells the
					// adapter to redraw.
					addBookmarkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							addBookmarkButton.setImageResource(R.drawable._add_bookmark_icon_inactive);
							ListAdapter_Bookmarks.getInstance().notifyDataSetChanged();
						}
					});
					// show() must come before the title and divider lookups below, because those
					// views do not exist until the dialog is shown.
					addBookmarkDialog.show();
					
					// update the dialog title and divider colors
					int titleId = parentActivity.getResources().getIdentifier("alertTitle", "id", "android");
					View title = addBookmarkDialog.findViewById(titleId);
					if (title != null) {
						((TextView)title).setTextColor(Color.parseColor(Config.getInstance().configArray.get("primary_color")));
					}					
					int titleDividerId = parentActivity.getResources().getIdentifier("titleDivider", "id", "android");
					View titleDivider = addBookmarkDialog.findViewById(titleDividerId);
					if (titleDivider != null) {
						titleDivider.setBackgroundColor(Color.parseColor(Config.getInstance().configArray.get("primary_color")));
					}
				}
			});
		}
		
		return bookmarksMenu;
	}

}
