/*
 * Shows bookmarks as list rows grouped under their issue's display name, each with a page label,
 * the bookmark text and a page thumbnail loaded asynchronously. A single shared instance from
 * getInstance holds the rows. updateList replaces them and refreshes the list, and getView builds
 * each row from that copy. Callers must set context and scale before rows are drawn, because
 * inflation uses context and thumbnail sizing uses scale. getThumbName turns a page number into a
 * cover or page label based on the issue's document type.
 */
package com.jalrarel.soltelio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;

public class ListAdapter_Bookmarks extends BaseAdapter {
	/**
	 * Created lazily by getInstance with an empty list; every list read in this class goes through
	 * it.
	 */
	private static ListAdapter_Bookmarks instance = null;
	private ArrayList<Bookmark> bookmarksList;
	
	/**
	 * When true, getView hides the group header on every row.
	 */
	public boolean isSingleIssue = false;
	
	public Activity context;
	public float scale;
	
	public static ListAdapter_Bookmarks getInstance() {
		if(instance == null) {
			instance = new ListAdapter_Bookmarks();
			instance.bookmarksList = new ArrayList<Bookmark>(0);
		}
		
		return instance;
	}
	
	/**
	 * Copies the given bookmarks' references into the adapter's own list, so later additions or
	 * removals on the caller's list do not show until the next call.
	 */
	public void updateList(ArrayList<Bookmark> bookmarks, boolean singleIssueView) {
		instance.isSingleIssue = singleIssueView;
		
		instance.bookmarksList.clear();
		instance.bookmarksList.addAll(bookmarks);
		
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids change whenever updateList reorders the rows.
		return position;
	}
	
	@Override
	public Bookmark getItem(int position) {
		return instance.bookmarksList.get(position);
	}
	
	@Override
	public int getCount() {
		return instance.bookmarksList.size();
	}
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(rowView == null) {
			// New rows are inflated unattached and their child views are looked up once into a
			// ViewHolder; recycled rows get that holder back from their tag.
			rowView = context.getLayoutInflater().inflate(R.layout.issue_page_list_row, parent, false);
			
			holder = new ViewHolder();
			holder.issueGroupContainer = (RelativeLayout) rowView.findViewById(R.id.issueGroupContainer);
			holder.issueGroupContainerShadow = (ImageView) rowView.findViewById(R.id.issueGroupContainerShadow);
			holder.issueGroupTextView = (TextView) rowView.findViewById(R.id.issueGroupTextView);
			// The header text color is set only at inflation, because recycled rows keep it;
			// Color.parseColor throws if the configured value is not a valid color string.
			holder.issueGroupTextView.setTextColor(Color.parseColor(Config.getInstance().configArray.get("group_bar_text_color")));
			holder.pageNumberTextView = (TextView) rowView.findViewById(R.id.pageNumberTextView);
			holder.contentTextView = (TextView) rowView.findViewById(R.id.contentTextView);
			holder.imageViewContainer = (RelativeLayout) rowView.findViewById(R.id.imageViewContainer);
			holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
			holder.imageLoadingView = (ProgressBar) rowView.findViewById(R.id.imageLoading);
			
			// The layout id is the tag key, matching the lookup for recycled rows below.
			rowView.setTag(R.layout.issue_page_list_row, holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag(R.layout.issue_page_list_row);
		}
		
		Bookmark bookmark = instance.bookmarksList.get(position);

		// The condition below groups as (not first row && same display name as previous row) ||
		// isSingleIssue, so a header appears only on the first row of each run of equal names;
		// bookmarks of one issue must be adjacent to share one header.
		if(holder != null) {
			// set group title
			if(position > 0 && instance.bookmarksList.get(position-1).issueItem.issueDisplayName.equals(bookmark.issueItem.issueDisplayName) || instance.isSingleIssue) {
				// hide group header for remaining items in same group
				if(holder.issueGroupContainer != null) {
					holder.issueGroupContainer.setVisibility(View.GONE);
				}
				if(holder.issueGroupContainerShadow != null) {
					holder.issueGroupContainerShadow.setVisibility(View.GONE);
				}
			}
			else {
				// not part of last group, show group header and start new group
				if(holder.issueGroupTextView != null) {
					holder.issueGroupTextView.setText(bookmark.issueItem.issueDisplayName);
				}
				if(holder.issueGroupContainer != null) {
					holder.issueGroupContainer.setVisibility(View.VISIBLE);
				}
				if(holder.issueGroupContainerShadow != null) {
					holder.issueGroupContainerShadow.setVisibility(View.VISIBLE);
				}
			}
			
			// set page name
			if(holder.pageNumberTextView != null) {
				holder.pageNumberTextView.setText(getThumbName(bookmark.bookmarkPageNumber, bookmark.issueItem));
				if(DataCache.getInstance().isPhone) {
					holder.pageNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
				}
			}
			
			// set bookmark description
			if(holder.contentTextView != null) {
				holder.contentTextView.setText(bookmark.bookmarkDescription);
				if(DataCache.getInstance().isPhone) {
					holder.contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
				}
			}
			
			if(holder.imageLoadingView != null) {
				// Made visible again because a recycled row may still have it hidden from an
				// earlier load.
				holder.imageLoadingView.setAlpha(1.0f);
			}
			
			if(holder.imageView != null) {
				// set properties to reuse cells and load image async
				holder.imageView.setScaleType(ScaleType.CENTER);
				// The centered placeholder icon replaces any thumbnail left in a recycled row
				// until the new image arrives.
				holder.imageView.setImageResource(android.R.drawable.ic_menu_gallery);
				holder.imageView.setAlpha(1.0f);
				
				float width = 120;
				if(DataCache.getInstance().isTablet) {
					width = 120;
				}
				else {
					width = 100;
				}
				// set thumb image and container to correct aspect ratio
				RelativeLayout.LayoutParams params = (LayoutParams) holder.imageView.getLayoutParams();
				// Width is 120 dp on tablets and 100 dp otherwise, and height is width divided by
				// the page aspect ratio; for example 100 dp at aspect 0.75 gives 133.33 dp, which
				// at scale 2.0 becomes 200 by 266 px.
				params.width = convertDipToPx(width);
				float aspect = (float) bookmark.issueItem.pageAspectRatio;
				width = width / aspect;
				params.height = convertDipToPx(width);
				// One params object is applied to both the container and the image, so both get
				// the same size.
				holder.imageViewContainer.setLayoutParams(params);
				
				holder.imageView.setLayoutParams(params);
				
				// Every "#" in the thumbnail URL template is replaced by the bookmarked page
				// number, so page 7 puts "7" in each "#".
				String imageURI = bookmark.issueItem.issueThumbnailsURL.replace("#", String.valueOf(bookmark.bookmarkPageNumber));
				
				int numOfBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(imageURI, ImageLoader.getInstance().getMemoryCache()).size();
				File imageFile = DiskCacheUtils.findInCache(imageURI, ImageLoader.getInstance().getDiskCache());
				
				// The cache check only decides whether to animate: uncached thumbnails fade in
				// over 300 ms once loaded, and cached ones appear at once. Both paths switch to
				// center-crop and hide the progress bar, which they find through the image view's
				// parent, so that parent must contain the imageLoading view.
				if(numOfBitmaps <= 0 && (imageFile == null || !imageFile.exists())) {
					// image not found in memory or disk cache, bind image to listview cell and fade it in
					ImageLoader.getInstance().displayImage(
						imageURI, holder.imageView,
						new ImageLoadingListener() {
							@Override
							public void onLoadingCancelled(String imageUri, View view) { }
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
							@Override
							public void onLoadingStarted(String imageUri, View view) { }
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								((ImageView) view).setScaleType(ScaleType.CENTER_CROP);
								((ImageView) view).setAlpha(0f);
								((ImageView) view).animate().alpha(1f).setDuration(300);
								((ProgressBar) ((View) view.getParent()).findViewById(R.id.imageLoading)).setAlpha(0f);
							}
						}
					);
				}
				else {
					// image found in cache, bind image to listview cell
					ImageLoader.getInstance().displayImage(
						imageURI, holder.imageView,
						new ImageLoadingListener() {
							@Override
							public void onLoadingCancelled(String imageUri, View view) { }
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
							@Override
							public void onLoadingStarted(String imageUri, View view) { }
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								((ImageView) view).setScaleType(ScaleType.CENTER_CROP);
								((ProgressBar) ((View) view.getParent()).findViewById(R.id.imageLoading)).setAlpha(0f);
							}
						}
					);
				}
			}
		}
		
		return rowView;
	}
	
	/**
	 * The result is truncated toward zero.
	 */
	public int convertDipToPx(float dip) {
		// Multiplies by the shared instance's scale; for example 133.33 dp at scale 1.5 gives
		// 199.995, which becomes 199 px.
		return (int) (instance.scale * dip);
	}
	
	/**
	 * Holds a row's child views so recycled rows skip findViewById; a field is null if the layout
	 * lacks that view.
	 */
	private class ViewHolder {
		public RelativeLayout issueGroupContainer;
		public TextView issueGroupTextView;
		public ImageView issueGroupContainerShadow;
		public TextView pageNumberTextView;
		public TextView contentTextView;
		public RelativeLayout imageViewContainer;
		public ImageView imageView;
		public ProgressBar imageLoadingView;
	}
	
	/**
	 * For "magazine", page 1 is "Cover", page 2 "C2", total-1 "C3", total "C4", and pages 3
	 * through total-2 are shifted down by two; in a 36-page issue page 3 is "Page 1" and page 34
	 * is "Page 32". For "brochure", page 1 is "Cover" and every other page is "Page n".
	 */
	public String getThumbName(int pageNumber, Issue currentIssue) {
		String name = "";
		
		if(currentIssue.issueDocumentType.equals("magazine")) {
			if(pageNumber == 1) {
				name = "Cover";
			}
			else if(pageNumber == 2) {
				name = "C2";
			}
			else if(pageNumber > 2 && pageNumber < currentIssue.issueTotalPages-1) {
				name = "Page " + String.valueOf(pageNumber-2);
			}
			else if(pageNumber == currentIssue.issueTotalPages-1) {
				name = "C3";
			}
			else if(pageNumber == currentIssue.issueTotalPages) {
				name = "C4";
			}
		}
		else if(currentIssue.issueDocumentType.equals("brochure")) {
			if(pageNumber == 1) {
				name = "Cover";
			}
			else {
				name = "Page " + String.valueOf(pageNumber);
			}
		}
		else if(currentIssue.issueDocumentType.equals("magazine-no-inner-covers")) {
			if(pageNumber == 1) {
				name = "Cover";
			}
			else if(pageNumber == 2) {
				name = "C2";
			}
			else if(pageNumber > 0 && pageNumber < currentIssue.issueTotalPages-1) {
				// Unlike "magazine", there is no offset here, so page 5 of a 36-page issue is
				// "Page 5"; page 0 or below skips this branch.
				name = "Page " + String.valueOf(pageNumber);
			}
			else if(pageNumber == currentIssue.issueTotalPages-1) {
				name = "C3";
			}
			else if(pageNumber == currentIssue.issueTotalPages) {
				name = "C4";
			}
		}
		
		// Stays empty for an unknown document type or a page outside every range, for example page
		// 40 of a 36-page magazine.
		return name;
	}
}
