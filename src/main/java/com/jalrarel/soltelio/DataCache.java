/*
 * Holds the app's one shared DataCache: the issue listing fetched page by page from a configured
 * feed, the issues stored for offline reading, and the user's bookmarks. getInstance must be
 * called first, and every method then reads and writes through that static instance. Its context
 * and cacheDir are not set in this class, so callers must assign them before loading the feed or
 * touching the cache file. loadFeed parses the JSON feed into Issue objects and reports the
 * outcome by broadcast. Changes to cached issues and bookmarks are written out with Java
 * serialization, and loadCacheFromDisk copies the three saved lists back into the live instance.
 */
package com.jalrarel.soltelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * toLowerCase is called without a locale when building issue product IDs and the cache file name.
 */
@SuppressLint("DefaultLocale")
public class DataCache implements Serializable {
	/**
	 * Static, so it is never part of the serialized cache file.
	 */
	private static transient DataCache instance = null;

	// === Only values that will be saved should be defined below =======================
	public ArrayList<Issue> issueListing;
	/**
	 * Issues stored for offline reading, kept sorted newest first by addCachedIssue.
	 */
	public ArrayList<Issue> cachedIssues;
	/**
	 * Kept sorted by addBookmark: newest issue first, then by page.
	 */
	public ArrayList<Bookmark> bookmarks;

	/**
	 * Transient fields are left at default values in a deserialized copy. This does no harm
	 * because loadCacheFromDisk copies only the three lists out of that copy.
	 */
	public transient String globalAppVersion = "2.2";
	public transient String globalLogTag = "SolteLio Info";

	// Setup the cache files and directories
	public transient Context context;
	public transient File fileDir;
	public transient File cacheDir;

	/**
	 * The page last requested by loadFeed, which starts at the configured "pagination_start".
	 */
	public transient int issueListingPageNumber = 0;
	/**
	 * Taken from the feed's "totalPages" on each successful load.
	 */
	public transient int totalPages = 0;
	/**
	 * Guards loadFeed so only one request is in flight.
	 */
	public transient boolean loadingContent;
	/**
	 * Not transient, so it is saved too. loadCacheFromDisk sets it even when no file could be
	 * read.
	 */
	public boolean loadedCache = false;

	public transient boolean isTablet;
	public transient boolean isPhone;
	public transient double screenSize;

	public long updatedTimestamp = 0;

	// === Don't change values below here ===============================================
	private static final transient long serialVersionUID = 1L;

	/**
	 * Creates the instance lazily on the first call, with empty lists. The configured
	 * "pagination_start" must parse as an integer, or this first call throws
	 * NumberFormatException.
	 */
	public static DataCache getInstance() {
		if (instance == null) {
			instance = new DataCache();
			instance.loadingContent = false;
			instance.issueListing = new ArrayList<Issue>(0);
			instance.cachedIssues = new ArrayList<Issue>(0);
			instance.bookmarks = new ArrayList<Bookmark>(0);
			instance.issueListingPageNumber = Integer.parseInt(Config.getInstance().configArray.get("pagination_start"));
		}
		return instance;
	}

	// Loads one page of the issue feed and appends it to DataCache.issueListing (the first page replaces it)
	public void loadFeed (final int pageNum) {
		// Only one feed request runs at a time. A call made while loading is dropped without any
		// broadcast. The flag is set here, not only when the request starts, so a second call made
		// at once is dropped too.
		if (!instance.loadingContent) {
			instance.loadingContent = true;
			instance.issueListingPageNumber = pageNum;

			// For example, with client_folder "abc", items_per_page "10", pagination_key "page"
			// and pageNum 2, this gives pdf_operation_url +
			// "/pdf/?client_folder=abc&number_issues=10&page=2".
			String feedSource =
					Config.getInstance().configArray.get("pdf_operation_url") +
					"/pdf/?" +
					"client_folder=" + Config.getInstance().configArray.get("client_folder") + "&" +
					"number_issues=" + Config.getInstance().configArray.get("items_per_page") + "&" +
					Config.getInstance().configArray.get("pagination_key") + "=" + String.valueOf(pageNum);

			AsyncHttpClient client = new AsyncHttpClient();
			// Up to three retries before onFailure is called.
			client.setMaxRetriesAndTimeout(3, 10);

			client.get(feedSource, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					DataCache.instance.loadingContent = true;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// Only the first page replaces the listing. Because the listing is cleared
					// here on success, a failed first-page request leaves the old listing in
					// place.
					if (pageNum == Integer.parseInt(Config.getInstance().configArray.get("pagination_start"))) {
						DataCache.instance.issueListing.clear();
					}

					String jsonString = new String(responseBody);
                    // Any missing key or bad value stops parsing at that issue. Issues added
                    // before it stay in the listing, and the success broadcast is still sent.
                    try {
                        JSONObject reader = new JSONObject(jsonString);
                        DataCache.instance.totalPages = reader.getInt("totalPages");

                        JSONArray issues = reader.getJSONArray("files");
                        for (int i = 0; i < issues.length(); i++) {
                            JSONObject issueObject = issues.getJSONObject(i);

                            Issue tempIssue = new Issue();
                            tempIssue.issueID = issueObject.getInt("issueID");
                            // Product IDs are stored in lower case.
                            tempIssue.issueProductID = issueObject.getString("issueProductID").toLowerCase();
                            tempIssue.issueFileName = issueObject.getString("issueFileName");
                            tempIssue.issueFileNameShort = issueObject.getString("issueFileNameShort");
                            tempIssue.issueDisplayName = issueObject.getString("issueDisplayName");
                            tempIssue.issuePricing = issueObject.getString("issuePricing");
                            tempIssue.issueAccess = issueObject.getString("issueAccess");
                            tempIssue.issueFileSize = issueObject.getLong("issueFileSize");
                            tempIssue.issueTotalPages = issueObject.getInt("issueTotalPages");
                            tempIssue.issueDocumentType = issueObject.getString("issueDocumentType");
                            tempIssue.issueImage = issueObject.getString("issueImage");
                            tempIssue.issueImageThumb = issueObject.getString("issueImageThumb");
                            tempIssue.issuePermission = issueObject.getString("issuePermission");
                            // The publish time arrives as a string. The parsed long is used for
                            // sorting and for matching bookmarks to issues.
                            tempIssue.issuePublishDateTime = Long.parseLong(issueObject.getString("issuePublishDateTime"));
                            // Only the exact string "yes" enables previews.
                            tempIssue.issueAllowPreview = issueObject.getString("issueAllowPreview").equals("yes");
                            tempIssue.issuePreviewContent = issueObject.getString("issuePreviewContent");
                            tempIssue.issuePagesURL = issueObject.getString("issuePagesURL");
                            tempIssue.issuePagesLowResURL = issueObject.getString("issuePagesLowResURL");
                            tempIssue.issueThumbnailsURL = issueObject.getString("issueThumbnailsURL");

                            // An empty string falls back to the configured "image_aspect_ratio".
                            // Otherwise getDouble accepts either a JSON number or a numeric
                            // string.
                            String tempAspectString = issueObject.getString("pageAspectRatio");
                            if (!tempAspectString.equals("")) {
                                tempIssue.pageAspectRatio = issueObject.getDouble("pageAspectRatio");
                            } else {
                                tempIssue.pageAspectRatio = Double.parseDouble(Config.getInstance().configArray.get("image_aspect_ratio"));
                            }

                            tempIssue.issueSamplePageURLs = new ArrayList<String>();
                            // The array form wins over the string form. For the string form,
                            // "a.jpg,b.jpg" gives two entries, and "" or "null" gives an empty
                            // list.
                            if (issueObject.has("issueSamplePageURLsArray")) {
                                JSONArray issueSamplePageURLsArray = issueObject.getJSONArray("issueSamplePageURLsArray");
                                for (int issueSamplePageURLsArrayIndex = 0; issueSamplePageURLsArrayIndex < issueSamplePageURLsArray.length(); issueSamplePageURLsArrayIndex++) {
                                    tempIssue.issueSamplePageURLs.add(issueSamplePageURLsArray.getString(issueSamplePageURLsArrayIndex));
                                }
                            } else if (issueObject.has("issueSamplePageURLs")) {
                                String tempIssueSamplePageURLsValue = issueObject.getString("issueSamplePageURLs");
                                if (!tempIssueSamplePageURLsValue.equals("") && !tempIssueSamplePageURLsValue.equals("null")) {
                                    String[] tempIssueSamplePageURLs = tempIssueSamplePageURLsValue.split(",");
                                    Collections.addAll(tempIssue.issueSamplePageURLs, tempIssueSamplePageURLs);
                                }
                            }

							tempIssue.issueIndexContentPages = new ArrayList<Integer>();
							tempIssue.issueIndexContent = new ArrayList<String>();
							// The page and content lists are parallel: index i in each belongs to
							// the same index entry.
							if (issueObject.has("issueIndexContent")) {
								JSONArray issueIndexContent = issueObject.getJSONArray("issueIndexContent");

								for (int issueIndexContentIndex = 0; issueIndexContentIndex < issueIndexContent.length(); issueIndexContentIndex++) {
									JSONObject issueIndexContentItem = issueIndexContent.getJSONObject(issueIndexContentIndex);
									tempIssue.issueIndexContentPages.add(issueIndexContentItem.getInt("page"));
									tempIssue.issueIndexContent.add(issueIndexContentItem.getString("content"));
								}
							}

                            // Parallel lists again: issuePageURLsPages.get(i) is the page for
                            // issuePageURLs.get(i).
                            tempIssue.issuePageURLsPages = new ArrayList<Integer>();
                            tempIssue.issuePageURLs = new ArrayList<String>();
                            if (issueObject.has("issuePageURLs")) {
								JSONArray issuePageURLs = issueObject.getJSONArray("issuePageURLs");

								for (int issuePageURLsIndex = 0; issuePageURLsIndex < issuePageURLs.length(); issuePageURLsIndex++) {
									JSONObject issuePageURLsItem = issuePageURLs.getJSONObject(issuePageURLsIndex);
									tempIssue.issuePageURLsPages.add(issuePageURLsItem.getInt("page"));
									tempIssue.issuePageURLs.add(issuePageURLsItem.getString("urls"));
								}
                            }
							DataCache.instance.issueListing.add(tempIssue);
						}
					} catch (Exception ignored) { }
					// The flag is cleared before the broadcast, so a receiver can start the next
					// page load straight away.
					DataCache.instance.loadingContent = false;
					DataCache.instance.context.sendBroadcast(new Intent("SOLTELIO_FEED_LOADED"));
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// A failed request leaves issueListing and totalPages unchanged.
					DataCache.instance.loadingContent = false;
					DataCache.instance.context.sendBroadcast(new Intent("SOLTELIO_FEED_FAILED"));
				}
			});
		}
	}

	// Writes the current state of the DataCache to disk
	public boolean saveCacheToDisk() {
		// For example, app_display_name "My App" becomes "my_app_cache" inside cacheDir.
		// loadCacheFromDisk must build the same name.
		String cacheFileName = Config.getInstance().configArray.get("app_display_name") + " Cache";
		File cacheFile = new File(instance.cacheDir.getPath(), cacheFileName.toLowerCase().replace(" ", "_"));

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		// keep records whether the write succeeded. On failure the partly written file is deleted,
		// so a later load does not read a truncated stream.
		boolean keep = true;
		boolean returnValue;

		try {
			fos = new FileOutputStream(cacheFile);
			oos = new ObjectOutputStream(fos);
			// Transient fields are skipped. Every object in the three lists must be serializable,
			// or the write throws and the file is removed.
			oos.writeObject(this);
		} catch (Exception e) {
			keep = false;
		} finally {
			try {
				if (oos != null)
					oos.close();
				if (fos != null)
					fos.close();
				if (keep) {
					returnValue = true;
				} else {
					returnValue = false;
					if (!cacheFile.delete()) {
						Log.v(instance.globalLogTag, "Error in deleting file '" + cacheFileName + "'");
					}
				}
			} catch (Exception e) {
				// If closing fails, the result reflects only whether the write itself succeeded.
				returnValue = keep;
			}
		}
		return returnValue;
	}

	// Loads the current state of the DataCache from the cache on disk
	public void loadCacheFromDisk() {
		String cacheFileName = Config.getInstance().configArray.get("app_display_name") + " Cache";
		File cacheFile = new File(instance.cacheDir.getPath(), cacheFileName.toLowerCase().replace(" ", "_"));
		DataCache tempDataCache = null;

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(cacheFile);
			ois = new ObjectInputStream(fis);
			// Any error, such as a missing file or a class that no longer matches, leaves
			// tempDataCache null.
			tempDataCache = (DataCache) ois.readObject();
		} catch (Exception ignored) { }
		finally {
			try {
				if (ois != null)
					ois.close();
				if (fis != null)
					fis.close();
			} catch (Exception ignored) { }
		}

		// Only lists actually read replace the current ones, so a missing or unreadable file keeps
		// whatever is in memory.
		if (tempDataCache != null) {
			if (tempDataCache.issueListing != null) {
				instance.issueListing = tempDataCache.issueListing;
			}
			if (tempDataCache.cachedIssues != null) {
				instance.cachedIssues = tempDataCache.cachedIssues;
			}
			if (tempDataCache.bookmarks != null) {
				instance.bookmarks = tempDataCache.bookmarks;
			}
		}
		instance.loadedCache = true;
	}

	// Deletes everything in the parent directory of the cache directory except the "lib" folder
	public void clearAllData() {
		// This removes everything beside "lib" under cacheDir's parent, including cacheDir itself
		// and the serialized cache file. The in-memory lists are not cleared.
		File appCacheDir = new File(instance.cacheDir.getParent());
		if (appCacheDir.exists()) {
			String[] children = appCacheDir.list();
			for (String child : children) {
				if (!child.equals("lib")) {
					deleteDir(new File(appCacheDir, child));
				}
			}
		}
	}

	// Removes the specified directory along with any subdirectories and files inside it
	public static boolean deleteDir(File dir) {
		boolean deleted = false;
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String child : children) {
				// Depth first. It stops at the first child that cannot be deleted, leaving later
				// children in place.
				boolean success = deleteDir(new File(dir, child));
				if (!success) {
					return false;
				}
			}
		}
		// Handles plain files as well as emptied directories, and returns false for null.
		return (dir != null) && dir.delete();
	}

	public boolean isAnyIssueCached() {
		return instance.cachedIssues.size() > 0;
	}

	/**
	 * A linear scan matching on issueID alone.
	 */
	public boolean isIssueCached(int issueID) {
		boolean returnValue = false;
		for (Issue tempIssue : instance.cachedIssues) {
			if (tempIssue.issueID == issueID) {
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}

	public boolean removeAllIssues() {
		// A copy is iterated because removeIssue removes entries from cachedIssues, and changing
		// the live list during a for-each would throw ConcurrentModificationException.
		ArrayList<Issue> tempCachedIssues = new ArrayList<Issue>(0);
		tempCachedIssues.addAll(cachedIssues);
		for (Issue tempIssue : tempCachedIssues) {
			// false defers saving to the single save below. If one removal fails, the method
			// returns early and the issues removed so far are not yet written to disk.
			if (!removeIssue(tempIssue.issueID, false)) {
				return false;
			}
		}
		instance.saveCacheToDisk();
		return true;
	}

	// Removes the specified issue from the cache
	public boolean removeIssue(int issueID, boolean singleIssue) {
		boolean folderRemoved = false;
		for (Issue tempIssue : instance.cachedIssues) {
			if (tempIssue.issueID == issueID) {
				// The loop index is 0-based, but the URL templates take the 1-based page number in
				// place of '#'. For example, index 4 turns ".../page_#.jpg" into ".../page_5.jpg".
				for (int issuePageNumber = 0; issuePageNumber < tempIssue.issueTotalPages; issuePageNumber++) {
					String issueThumbnailURL = tempIssue.issueThumbnailsURL.replace("#",String.valueOf(issuePageNumber + 1));
					String issuePageURL = tempIssue.issuePagesURL.replace("#", String.valueOf(issuePageNumber + 1));
					String issuePageLowResURL = tempIssue.issuePagesLowResURL.replace("#", String.valueOf(issuePageNumber + 1));

					String doublePageImageFilename = "";
					if (tempIssue.issueDocumentType.equals("magazine") || tempIssue.issueDocumentType.equals("magazine-no-inner-covers")) {
						// First page is the cover, last page is the back cover
						// Handle cover page images
						if (issuePageNumber == 0) {
							// Just handle the one thumbnail image
						} else if (issuePageNumber == tempIssue.issueTotalPages - 1) {
							// Just handle the one thumbnail image
						} else {
							// For example, magazine inner index 3 gives "<short>_page_6-7". Covers
							// keep an empty name.
							int page1 = (issuePageNumber * 2);
							int page2 = page1 + 1;
							doublePageImageFilename = tempIssue.issueFileNameShort + "_page_" + page1 + "-" + page2;
						}
					} else if (tempIssue.issueDocumentType.equals("brochure")) {
						// Brochures pair pages from 1. For example, index 3 gives
						// "<short>_page_7-8".
						int page1 = (issuePageNumber * 2) + 1;
						int page2 = page1 + 1;
						doublePageImageFilename = tempIssue.issueFileNameShort + "_page_" + page1 + "-" + page2;
					}

					// Looks up the file the image loader stored for that URL, or null if it holds
					// none.
					File issueThumbnailFile = DiskCacheUtils.findInCache(issueThumbnailURL, ImageLoader.getInstance().getDiskCache());
					File issuePageFile = DiskCacheUtils.findInCache(issuePageURL, ImageLoader.getInstance().getDiskCache());
					File issuePageLowResFile = DiskCacheUtils.findInCache(issuePageLowResURL, ImageLoader.getInstance().getDiskCache());
					// With an empty name this points at cacheDir itself. The isFile check below
					// keeps that directory from being deleted.
					File doublePageImageFile = new File(instance.cacheDir.getPath(), doublePageImageFilename);

					if (issueThumbnailFile != null && issueThumbnailFile.exists()) {
						if (!issueThumbnailFile.delete()) {
							Log.v(instance.globalLogTag, "Error in deleting file '" + issueThumbnailURL + "'");
						}
						MemoryCacheUtils.removeFromCache(issueThumbnailURL, ImageLoader.getInstance().getMemoryCache());
					}

					if (issuePageFile != null && issuePageFile.exists()) {
						if (!issuePageFile.delete()) {
							Log.v(instance.globalLogTag, "Error in deleting file '" + issuePageURL + "'");
						}
						MemoryCacheUtils.removeFromCache(issuePageURL, ImageLoader.getInstance().getMemoryCache());
					}

					if (issuePageLowResFile != null && issuePageLowResFile.exists()) {
						if (!issuePageLowResFile.delete()) {
							Log.v(instance.globalLogTag, "Error in deleting file '" + issuePageLowResURL + "'");
						}
						MemoryCacheUtils.removeFromCache(issuePageLowResURL, ImageLoader.getInstance().getMemoryCache());
					}

					if (doublePageImageFile.exists() && doublePageImageFile.isFile()) {
						if (!doublePageImageFile.delete()) {
							Log.v(instance.globalLogTag, "Error in deleting file '" + doublePageImageFilename + "'");
						}
					}

					// Bookmarks match on display name, publish time and 1-based page. false avoids
					// one disk save per page.
					removeBookmark(tempIssue.issueDisplayName, tempIssue.issuePublishDateTime, issuePageNumber + 1, false );
				}
				if (!folderRemoved) {
					folderRemoved = true;
				}
				// Finds the position of the matched issue. It always exists here, since tempIssue
				// came from this list.
				int cachedIndex = -1;
				for (Issue tempCachedIssue: instance.cachedIssues) {
					cachedIndex++;
					if (tempCachedIssue.issueID == issueID) {
						tempCachedIssue.currentPage = 1;
						break;
					}
				}
				if (cachedIndex > -1) {
					instance.cachedIssues.remove(cachedIndex);
				}
				if (singleIssue) {
					instance.saveCacheToDisk();
				}
				// The outer for-each must stop right after the removal, because continuing over
				// the modified list would throw ConcurrentModificationException.
				break;
			}
		}
		return folderRemoved;
	}

	// Adds a specified bookmark to the collection of bookmarks
	public boolean addBookmark(Issue issueItem, int bookmarkPageNumber, String bookmarkDescription) {
		boolean returnValue = false;

		boolean foundBookmark = false;
		Bookmark existingBookmark = null;
		for (Bookmark tempBookmark : instance.bookmarks) {
			// Holds the last bookmark visited, but it is only used when foundBookmark is true, and
			// then it is the match.
			existingBookmark = tempBookmark;
			if (tempBookmark.issueItem.issueDisplayName.equals(issueItem.issueDisplayName) &&
					tempBookmark.issueItem.issuePublishDateTime == issueItem.issuePublishDateTime &&
					tempBookmark.bookmarkPageNumber == bookmarkPageNumber) {
				foundBookmark = true;
				break;
			}
		}

		if (foundBookmark) {
			existingBookmark.bookmarkDescription = bookmarkDescription;
			instance.saveCacheToDisk();
			returnValue = true;
		} else {
			returnValue = instance.bookmarks.add(new Bookmark(issueItem, bookmarkPageNumber, bookmarkDescription));

			// Orders by newest issue first, then ascending page number within the same issue.
			// Issues published at the same time are ordered by display name.
			Collections.sort(instance.bookmarks, new Comparator<Bookmark>() {
				@Override
				public int compare(Bookmark lhs, Bookmark rhs) {
					// For example, a bookmark on an issue published at 200 sorts before one
					// published at 100. Within one issue, pages 5 and 2 sort as 2, then 5.
					return lhs.issueItem.issuePublishDateTime == rhs.issueItem.issuePublishDateTime && lhs.issueItem.issueDisplayName.equals(rhs.issueItem.issueDisplayName) ? lhs.bookmarkPageNumber - rhs.bookmarkPageNumber : (lhs.issueItem.issuePublishDateTime < rhs.issueItem.issuePublishDateTime) ? 1 : (lhs.issueItem.issuePublishDateTime > rhs.issueItem.issuePublishDateTime) ? -1 : lhs.issueItem.issueDisplayName.compareTo(rhs.issueItem.issueDisplayName);
				}
			});
			instance.saveCacheToDisk();
		}
		return returnValue;
	}

	// Removes a specified bookmark from the collection of bookmarks
	public boolean removeBookmark(String issueDisplayName, long bookmarkIssuePublishDateTime, int bookmarkPageNumber, boolean singleBookmark) {
		int bookmarkIndex = -1;
		boolean foundBookmark = false;
		for (Bookmark tempBookmark : instance.bookmarks) {
			bookmarkIndex++;
			if (tempBookmark.issueItem.issueDisplayName.equals(issueDisplayName) &&
					tempBookmark.issueItem.issuePublishDateTime == bookmarkIssuePublishDateTime &&
					tempBookmark.bookmarkPageNumber == bookmarkPageNumber) {
				foundBookmark = true;
				break;
			}
		}

		boolean removedSuccessfully = false;
		if (foundBookmark) {
			if (bookmarkIndex > -1) {
				if (instance.bookmarks.remove(bookmarkIndex) != null) {
					removedSuccessfully = true;
				}
			}
		}
		if (singleBookmark) {
			instance.saveCacheToDisk();
		}
		return removedSuccessfully;
	}

	// Checks if a given page is bookmarked
	public boolean isBookmarked(String issueDisplayName, long bookmarkIssuePublishDateTime, int bookmarkPageNumber) {
		boolean returnValue = false;
		for (Bookmark tempBookmark : instance.bookmarks) {
			if (tempBookmark.issueItem.issueDisplayName.equals(issueDisplayName) &&
					tempBookmark.issueItem.issuePublishDateTime == bookmarkIssuePublishDateTime &&
					tempBookmark.bookmarkPageNumber == bookmarkPageNumber) {
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * No duplicate check is made. Returns the issue's index after sorting newest first; issues
	 * published at the same time keep the order they were added in.
	 */
	public int addCachedIssue(Issue issueItem) {
		instance.cachedIssues.add(issueItem);
		Collections.sort(instance.cachedIssues, new Comparator<Issue>() {
			@Override
			public int compare (Issue lhs, Issue rhs){
				return lhs.issuePublishDateTime < rhs.issuePublishDateTime ? 1 : lhs.issuePublishDateTime > rhs.issuePublishDateTime ? -1 : 0;
			}
		});
		instance.saveCacheToDisk();
		// indexOf returns the first element equal to issueItem, so with duplicates the earlier
		// index is returned.
		return instance.cachedIssues.indexOf(issueItem);
	}
}
