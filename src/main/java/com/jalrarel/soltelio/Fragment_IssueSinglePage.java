/*
 * Shows one magazine page as a zoomable image and shows a bookmark marker when that page is
 * bookmarked. onCreateView only sets up the layout and tap forwarding; the image is looked up each
 * time the fragment starts. A page already in ImageLoader's disk cache is shown straight from its
 * file. Otherwise, if there is a network connection, the page is downloaded through ImageLoader
 * with a progress bar, and once it is done the file the loader cached is handed to the view. With
 * no connection, the page area is replaced by a no-connection message.
 */
package com.jalrarel.soltelio;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

/**
 * Single-page counterpart of the two-page fragment; it keeps no bitmaps of its own and reads pages
 * only as files from ImageLoader's disk cache.
 */
public class Fragment_IssueSinglePage extends Fragment {
    public String issuePageImageURL;
    private int pageNumber;
    private String issueDisplayName;
    private long issuePublishDateTime;
    public SubsamplingScaleImageView issuePageImageView;
    private View issuePageLayoutView;
    private Runnable singleTapHandler;

    // newInstance constructor for creating fragment with arguments
    static Fragment_IssueSinglePage init(String pageImageURL,
                                            String issueDisplayName, long issuePublishDateTime,
                                            int pageNumber, Runnable singleTapHandler) {
        Fragment_IssueSinglePage issuePageFragment = new Fragment_IssueSinglePage();
        issuePageFragment.singleTapHandler = singleTapHandler;
        issuePageFragment.issueDisplayName = issueDisplayName;
        issuePageFragment.issuePublishDateTime = issuePublishDateTime;
        issuePageFragment.pageNumber = pageNumber;
        Bundle args = new Bundle();
        args.putString("issuePageImageURL", pageImageURL);
        args.putString("issueDisplayName", issueDisplayName);
        args.putLong("issuePublishDateTime", issuePublishDateTime);
        args.putInt("pageNumber", pageNumber);
        issuePageFragment.setArguments(args);
        return issuePageFragment;
    }

    // Store instance variables based on arguments passed
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the URL is empty. The issue and page come back from the arguments
        // too, so a fragment the system recreates still checks the right bookmark.
        issuePageImageURL = getArguments() != null ? getArguments().getString("issuePageImageURL") : "";
        if (getArguments() != null) {
            issueDisplayName = getArguments().getString("issueDisplayName");
            issuePublishDateTime = getArguments().getLong("issuePublishDateTime");
            pageNumber = getArguments().getInt("pageNumber");
        }
    }

    // Create new issue page fragment layout inflating an XML layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Taps on the root and on the image view both run singleTapHandler when one was passed to
        // init; a recreated fragment has none and ignores taps.
        issuePageLayoutView = inflater.inflate(R.layout.issue_page_fragment_single, container, false);
        issuePageLayoutView.findViewById(R.id.issuePageRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (singleTapHandler != null) {
                    singleTapHandler.run();
                }
            }
        });

        issuePageImageView = (SubsamplingScaleImageView) issuePageLayoutView.findViewById(R.id.issuePageImageView);
        // Tiles use half the screen density, for example 480 dpi gives 240.
        issuePageImageView.setMinimumTileDpi(getResources().getDisplayMetrics().densityDpi / 2);
        issuePageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (singleTapHandler != null) {
                    singleTapHandler.run();
                }
            }
        });

        return issuePageLayoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on every resume so the marker follows bookmark changes made elsewhere.
        checkBookmarkStatus();
    }

    /**
     * Runs on every start, so a page that failed offline is tried again when the fragment comes
     * back to the foreground.
     */
    @Override
    public void onStart() {
        super.onStart();
        File imageFile = DiskCacheUtils.findInCache(issuePageImageURL, ImageLoader.getInstance().getDiskCache());
        // The file must also exist on disk; a cache entry whose file is gone is treated as a miss
        // and downloaded again.
        if (imageFile != null && imageFile.exists()) {
            // File found in cache
            issuePageLayoutView.findViewById(R.id.issuePageImageLoader).setVisibility(View.GONE);
            issuePageLayoutView.findViewById(R.id.issuePageImageWaiting).setVisibility(View.VISIBLE);
            // The loader's progress bar is hidden and the waiting spinner shown at once, since no
            // download is needed.
            issuePageImageView.setImage(ImageSource.uri(DiskCacheUtils.findInCache(issuePageImageURL, ImageLoader.getInstance().getDiskCache()).getPath()));

        } else {
            // The connection is checked only on a cache miss, so cached pages open offline.
            if (isNetworkAvailable()) {
                // Display progress bar and download image and save to cache
                issuePageLayoutView.findViewById(R.id.issuePageContainer).setVisibility(View.VISIBLE);
                issuePageLayoutView.findViewById(R.id.noInternetConnectionTextView).setVisibility(View.GONE);
                final ImageLoader imageLoader = ImageLoader.getInstance();
                // The loaded bitmap itself is not used; the loader's disk cache copy is read by
                // path so the view can tile it.
                imageLoader.loadImage(issuePageImageURL, null, null, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Display "no internet connection" message in place of the progress bar
                        issuePageLayoutView.findViewById(R.id.issuePageContainer).setVisibility(View.GONE);
                        issuePageLayoutView.findViewById(R.id.noInternetConnectionTextView).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        View v = (View) issuePageImageView.getParent();
                        ProgressBar issuePageImageLoader = (ProgressBar)v.findViewById(R.id.issuePageImageLoader);
                        // The progress bar fades out over 500 ms, and only when that fade ends
                        // does the waiting spinner fade in, so the two are not visible together.
                        issuePageImageLoader.animate().setDuration(500).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ProgressBar issuePageImageWaiting = (ProgressBar)issuePageLayoutView.findViewById(R.id.issuePageImageWaiting);
                                issuePageImageWaiting.setAlpha(0.0f);
                                issuePageImageWaiting.setVisibility(View.VISIBLE);
                                issuePageImageWaiting.animate().setDuration(500).alpha(1.0f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        // check the disk cache for the image
                        File imageFile = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                        // If the loader left no file on disk, the view is never given an image and
                        // the spinner stays.
                        if (imageFile != null) {
                            // File found in cache
                            issuePageImageView.setImage(ImageSource.uri(DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache()).getPath()));
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        View v = (View) issuePageImageView.getParent();
                        ProgressBar issuePageImageLoader = (ProgressBar)v.findViewById(R.id.issuePageImageLoader);
                        // Progress as a percentage, for example 300 of 1200 bytes gives
                        // (300/1200)*100 = 25.
                        issuePageImageLoader.setProgress((int)(((float)current / total) * 100));
                    }
                });

            } else {
                // Display "no internet connection" message
                issuePageLayoutView.findViewById(R.id.issuePageContainer).setVisibility(View.GONE);
                // Hides the whole page area, including any progress bar, and shows the offline
                // text instead.
                issuePageLayoutView.findViewById(R.id.noInternetConnectionTextView).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses getActivity(), so it must run while the fragment is attached, as it is during onStart.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void checkBookmarkStatus() {
        // Only this fragment's single page number is checked for a bookmark.
        if (DataCache.getInstance().isBookmarked(issueDisplayName, issuePublishDateTime, pageNumber)) {
            issuePageLayoutView.findViewById(R.id.issuePageBookmark).setVisibility(View.VISIBLE);
        } else {
            issuePageLayoutView.findViewById(R.id.issuePageBookmark).setVisibility(View.GONE);
        }
    }
}
