/*
 * Lists one issue's index entries as rows, each with a page label, the entry text and a page
 * thumbnail loaded asynchronously. The rows come from two parallel lists on the issue passed to
 * the constructor: issueIndexContentPages supplies the page number and issueIndexContent the text
 * at the same position. getView builds each row, using getThumbName for the label and the issue's
 * thumbnail URL template and aspect ratio for the image. The scale given at construction converts
 * dp sizes to pixels.
 */
package com.jalrarel.soltelio;

import android.app.Activity;
import android.graphics.Bitmap;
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
import java.util.HashMap;

public class ListAdapter_Index extends BaseAdapter {
	private final Activity context;
	private float scale;
	private Issue issueItem;
	
	public ListAdapter_Index(Activity context, Issue currentIssue, float scale) {
		this.context = context;
		// Holds a reference to the issue, not a copy, so changes to its index lists show once the
		// list is refreshed.
		this.issueItem = currentIssue;
		this.scale = scale;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public HashMap<String, String> getItem(int position) {
		// Wraps one entry as a single-key map from its page number as text to its index text; page
		// 12 with "Editorial" gives {"12": "Editorial"}.
		HashMap<String, String> pagesHashMap = new HashMap<String, String>();
		pagesHashMap.put(issueItem.issueIndexContentPages.get(position).toString(), issueItem.issueIndexContent.get(position));
		return pagesHashMap;
	}
	
	@Override
	public int getCount() {
		// The count comes from the text list, so the page list must hold at least as many entries,
		// or getView and getItem go out of bounds.
		return issueItem.issueIndexContent.size();
	}
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(rowView == null) {
			// Rows use the same layout as bookmark rows; view lookups happen once and are kept in
			// a ViewHolder tagged under the layout id.
			rowView = context.getLayoutInflater().inflate(R.layout.issue_page_list_row, parent, false);
			
			holder = new ViewHolder();
			holder.issueGroupContainer = (RelativeLayout) rowView.findViewById(R.id.issueGroupContainer);
			holder.issueGroupContainerShadow = (ImageView) rowView.findViewById(R.id.issueGroupContainerShadow);
			holder.pageNumberTextView = (TextView) rowView.findViewById(R.id.pageNumberTextView);
			holder.contentTextView = (TextView) rowView.findViewById(R.id.contentTextView);
			holder.imageViewContainer = (RelativeLayout) rowView.findViewById(R.id.imageViewContainer);
			holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
			holder.imageLoadingView = (ProgressBar) rowView.findViewById(R.id.imageLoading);
			
			rowView.setTag(R.layout.issue_page_list_row, holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag(R.layout.issue_page_list_row);
		}
		
		if(holder != null) {
			// hide group header
			if(holder.issueGroupContainer != null) {
				holder.issueGroupContainer.setVisibility(View.GONE);
			}
			if(holder.issueGroupContainerShadow != null) {
				holder.issueGroupContainerShadow.setVisibility(View.GONE);
			}
			
			// set page name
			if(holder.pageNumberTextView != null) {
				// The label comes from the entry's page number, not its row position.
				holder.pageNumberTextView.setText(getThumbName(issueItem.issueIndexContentPages.get(position)));
				if(DataCache.getInstance().isPhone) {
					holder.pageNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
				}
			}
			
			// set index description
			if(holder.contentTextView != null) {
				holder.contentTextView.setText(issueItem.issueIndexContent.get(position));
				if(DataCache.getInstance().isPhone) {
					holder.contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
				}
			}
			
			if(holder.imageLoadingView != null) {
				// Made visible again because a recycled row may have hidden it after an earlier
				// load.
				holder.imageLoadingView.setAlpha(1.0f);
			}
			
			if(holder.imageView != null) {
				// set properties to reuse cells and load image async
				holder.imageView.setScaleType(ScaleType.CENTER);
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
				// the aspect ratio; for example 120 dp at aspect 0.7 gives 171.43 dp, which at
				// scale 1.0 becomes 120 by 171 px.
				params.width = convertDipToPx(width);
				float aspect = (float) issueItem.pageAspectRatio;
				width = width / aspect;
				params.height = convertDipToPx(width);
				// The container gets the same params object as the image, so both share one size.
				holder.imageViewContainer.setLayoutParams(params);
				
				holder.imageView.setLayoutParams(params);
				
				// Each "#" in the template becomes the entry's page number.
				String imageURI = issueItem.issueThumbnailsURL.replace("#", String.valueOf(issueItem.issueIndexContentPages.get(position)));
				
				int numOfBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(imageURI, ImageLoader.getInstance().getMemoryCache()).size();
				File imageFile = DiskCacheUtils.findInCache(imageURI, ImageLoader.getInstance().getDiskCache());
				
				// The cache check only decides whether to fade: uncached images fade in over 300
				// ms and cached ones do not. Both paths hide the progress bar, which they find via
				// the image view's parent.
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
		// For example 100 dp at scale 1.5 gives 150 px, and 100 dp at scale 1.33 gives 133 px.
		return (int) (scale * dip);
	}
	
	/**
	 * Has no group title view, because index rows never set a header title.
	 */
	private class ViewHolder {
		public RelativeLayout issueGroupContainer;
		public ImageView issueGroupContainerShadow;
		public TextView pageNumberTextView;
		public TextView contentTextView;
		public RelativeLayout imageViewContainer;
		public ImageView imageView;
		public ProgressBar imageLoadingView;
	}
	
	/**
	 * Labels follow the issue held by this adapter: for "magazine", pages 3 to total-2 are shifted
	 * down by two, so page 3 is "Page 1"; for "brochure", page 1 is "Cover" and the rest are "Page
	 * n".
	 */
	public String getThumbName(int pageNumber) {
		String name = "";
		
		if(issueItem.issueDocumentType.equals("magazine")) {
			if(pageNumber == 1) {
				name = "Cover";
			}
			else if(pageNumber == 2) {
				name = "C2";
			}
			else if(pageNumber > 2 && pageNumber < issueItem.issueTotalPages-1) {
				name = "Page " + String.valueOf(pageNumber-2);
			}
			else if(pageNumber == issueItem.issueTotalPages-1) {
				name = "C3";
			}
			else if(pageNumber == issueItem.issueTotalPages) {
				name = "C4";
			}
		}
		else if(issueItem.issueDocumentType.equals("brochure")) {
			if(pageNumber == 1) {
				name = "Cover";
			}
			else {
				name = "Page " + String.valueOf(pageNumber);
			}
		}
		else if(issueItem.issueDocumentType.equals("magazine-no-inner-covers")) {
			if(pageNumber == 1) {
				name = "Cover";
			}
			else if(pageNumber == 2) {
				name = "C2";
			}
			else if(pageNumber > 0 && pageNumber < issueItem.issueTotalPages-1) {
				// Unlike "magazine", there is no offset here, so page 5 of a 36-page issue is
				// "Page 5".
				name = "Page " + String.valueOf(pageNumber);
			}
			else if(pageNumber == issueItem.issueTotalPages-1) {
				name = "C3";
			}
			else if(pageNumber == issueItem.issueTotalPages) {
				name = "C4";
			}
		}
		
		// Stays empty for an unknown document type or a page outside every range, for example page
		// 37 of a 36-page magazine.
		return name;
	}
}
