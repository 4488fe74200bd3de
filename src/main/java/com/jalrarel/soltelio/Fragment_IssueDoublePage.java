/*
 * Shows two facing magazine pages side by side as one zoomable image, and marks the pair as
 * bookmarked if either page is. onCreateView shows a waiting spinner and starts
 * LoadImageFromCache, which tries to decode a composite image already saved under
 * doublePageImageFilename in the app's cache directory. If that works, the view shows the file. If
 * not, each non-empty page URL is fetched through the shared ImageLoader. Each finished load calls
 * doneLoadingImage, which waits until every requested page has a bitmap and then starts
 * cacheDoublePageBitmap. That task draws the pages onto one canvas, writes it as a JPEG to the
 * same file and shows it, so the next visit takes the cache path.
 */
package com.jalrarel.soltelio;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Single fragment for a spread of two pages; image1, image2, doublePageImage and
 * doublePageImageFile are filled by callbacks and background tasks and read later by other
 * methods.
 */
public class Fragment_IssueDoublePage extends Fragment {
    public String issuePageImageURL1;
    public String issuePageImageURL2;
    public String doublePageImageFilename;
    private int pageNumber1;
    private int pageNumber2;
    private String issueDisplayName;
    private long issuePublishDateTime;
    public SubsamplingScaleImageView issuePageImageView;
    private View issuePageLayoutView;
    private Runnable singleTapHandler;
    /**
     * Set by LoadImageFromCache.doInBackground and read in its onPostExecute, so it is non-null by
     * the time the cache-hit branch uses it.
     */
    File doublePageImageFile = null;
    Bitmap doublePageImage = null;

    /**
     * Bitmaps delivered by ImageLoader for the left and right page; doneLoadingImage treats a
     * non-null value as "this side is done", and cacheDoublePageBitmap recycles them after
     * drawing.
     */
    Bitmap image1 = null;
    Bitmap image2 = null;

    // newInstance constructor for creating fragment with arguments
    static Fragment_IssueDoublePage init(String pageImageURL1, String pageImageURL2,
                                            String doublePageFilename,
                                            String issueDisplayName, long issuePublishDateTime,
                                            int pageNumber1, int pageNumber2, Runnable singleTapHandler) {
        // The URLs, the filename, the issue name, date and page numbers go into the arguments
        // Bundle, so a fragment the system recreates keeps them. The tap handler lives only on
        // this instance and is set only through init.
        Fragment_IssueDoublePage issuePageFragment = new Fragment_IssueDoublePage();
        issuePageFragment.singleTapHandler = singleTapHandler;
        issuePageFragment.issueDisplayName = issueDisplayName;
        issuePageFragment.issuePublishDateTime = issuePublishDateTime;
        issuePageFragment.pageNumber1 = pageNumber1;
        issuePageFragment.pageNumber2 = pageNumber2;
        Bundle args = new Bundle();
        args.putString("issuePageImageURL1", pageImageURL1);
        args.putString("issuePageImageURL2", pageImageURL2);
        args.putString("doublePageImageFilename", doublePageFilename);
        args.putString("issueDisplayName", issueDisplayName);
        args.putLong("issuePublishDateTime", issuePublishDateTime);
        args.putInt("pageNumber1", pageNumber1);
        args.putInt("pageNumber2", pageNumber2);
        issuePageFragment.setArguments(args);
        return issuePageFragment;
    }

    // Store instance variables based on arguments passed
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, both URLs and the filename become empty strings, and an empty URL
        // means "no page on that side" throughout the loading code.
        issuePageImageURL1 = getArguments() != null ? getArguments().getString("issuePageImageURL1") : "";
        issuePageImageURL2 = getArguments() != null ? getArguments().getString("issuePageImageURL2") : "";
        doublePageImageFilename = getArguments() != null ? getArguments().getString("doublePageImageFilename") : "";
        if (getArguments() != null) {
            issueDisplayName = getArguments().getString("issueDisplayName");
            issuePublishDateTime = getArguments().getLong("issuePublishDateTime");
            pageNumber1 = getArguments().getInt("pageNumber1");
            pageNumber2 = getArguments().getInt("pageNumber2");
        }
    }

    // Create new issue page fragment layout inflating an XML layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        issuePageLayoutView = inflater.inflate(R.layout.issue_page_fragment_double, container, false);
        // The root and the image view both forward taps to the same handler, because the zoomable
        // image view takes touches over the area it covers.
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

        // Start state: per-page progress bars hidden and only the waiting spinner shown until the
        // cache lookup decides which path to take.
        issuePageLayoutView.findViewById(R.id.issuePageImageLoader1).setVisibility(View.GONE);
        issuePageLayoutView.findViewById(R.id.issuePageImageLoader2).setVisibility(View.GONE);
        issuePageLayoutView.findViewById(R.id.issuePageImageWaiting).setVisibility(View.VISIBLE);

        // The file read and decode run off the UI thread; the empty string argument is ignored by
        // doInBackground.
        new LoadImageFromCache().execute("");

        return issuePageLayoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a bookmark added or removed while this page was off screen
        // shows up when it returns.
        checkBookmarkStatus();
    }

    /**
     * Checks whether the composite image for this spread was saved earlier, and either shows it or
     * starts downloading the separate pages.
     */
    private class LoadImageFromCache extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {
            // Any failure, such as a missing file, is swallowed and leaves doublePageImage null,
            // which onPostExecute takes as a cache miss.
            doublePageImageFile = new File(DataCache.getInstance().cacheDir.getPath(), doublePageImageFilename);
            try {
                FileInputStream in = new FileInputStream(doublePageImageFile);
                doublePageImage = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception ex) {

            }

            return "";
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected void onPostExecute(String message) {
            // The decoded bitmap only proves the file can be read. It is recycled, and the view
            // loads the file itself by path so it can tile it.
            if (doublePageImage != null) {
                doublePageImage.recycle();
                // File found in cache
                issuePageImageView.setImage(ImageSource.uri(doublePageImageFile.getPath()));
            } else {
                final ProgressBar issuePageImageLoader1 = (ProgressBar)issuePageLayoutView.findViewById(R.id.issuePageImageLoader1);
                final ProgressBar issuePageImageLoader2 = (ProgressBar) issuePageLayoutView.findViewById(R.id.issuePageImageLoader2);
                ProgressBar issuePageImageWaiting = (ProgressBar)issuePageLayoutView.findViewById(R.id.issuePageImageWaiting);
                // Fades the waiting spinner out over 500 ms, and the listener sets it to GONE once
                // the fade ends; doneLoadingImage later removes this listener before fading it
                // back in.
                issuePageImageWaiting.animate().setDuration(500).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        issuePageLayoutView.findViewById(R.id.issuePageImageWaiting).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // A side "needs" an image when its URL is non-empty, and "exists" when
                // ImageLoader's disk cache already holds a file for that URL.
                boolean needsImage1 = false;
                boolean image1Exists = false;
                boolean needsImage2 = false;
                boolean image2Exists = false;
                if (!issuePageImageURL1.equals("")) {
                    needsImage1 = true;
                    // check the disk cache for the image
                    File imageFile = DiskCacheUtils.findInCache(issuePageImageURL1, ImageLoader.getInstance().getDiskCache());
                    if (imageFile != null && imageFile.exists()) {
                        image1Exists = true;
                    }
                }
                if (!issuePageImageURL2.equals("")) {
                    needsImage2 = true;
                    // check the disk cache for the image
                    File imageFile = DiskCacheUtils.findInCache(issuePageImageURL2, ImageLoader.getInstance().getDiskCache());
                    if (imageFile != null && imageFile.exists()) {
                        image2Exists = true;
                    }
                }

                // The offline message is shown only when some needed page is missing from disk and
                // there is no connection. If both pages are on disk, loading goes ahead even
                // offline.
                if (((needsImage1 && !image1Exists) || (needsImage2 && !image2Exists)) && !isNetworkAvailable()) {
                    // Display "no internet connection" message
                    issuePageLayoutView.findViewById(R.id.issuePageContainer).setVisibility(View.GONE);
                    issuePageLayoutView.findViewById(R.id.noInternetConnectionTextView).setVisibility(View.VISIBLE);
                } else {
                    // Display progress bars
                    issuePageLayoutView.findViewById(R.id.issuePageContainer).setVisibility(View.VISIBLE);
                    issuePageLayoutView.findViewById(R.id.noInternetConnectionTextView).setVisibility(View.GONE);
                    // Each requested page gets its own progress bar, faded in from 0 to 1 over 500
                    // ms while the download runs.
                    if (!issuePageImageURL1.equals("")) {
                        issuePageImageLoader1.setAlpha(0.0f);
                        issuePageImageLoader1.setVisibility(View.VISIBLE);
                        issuePageImageLoader1.animate().setDuration(500).alpha(1.0f);
                        // No target size and no display options are passed, so ImageLoader uses
                        // its defaults; results arrive through the listener rather than in a view.
                        ImageLoader.getInstance().loadImage(issuePageImageURL1, null, null, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // Display "no internet connection" message in place of the progress bars
                                issuePageLayoutView.findViewById(R.id.issuePageContainer).setVisibility(View.GONE);
                                issuePageLayoutView.findViewById(R.id.noInternetConnectionTextView).setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Storing the bitmap before calling doneLoadingImage lets that
                                // method see this side as done, whichever of the two loads
                                // finishes last.
                                image1 = loadedImage;
                                doneLoadingImage();
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        }, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                View v = (View) issuePageImageView.getParent();
                                ProgressBar issuePageImageLoader1 = (ProgressBar)v.findViewById(R.id.issuePageImageLoader1);
                                // Converts bytes to a percentage, for example 512 of 2048 gives
                                // (512/2048)*100 = 25.
                                issuePageImageLoader1.setProgress((int)(((float)current / total) * 100));
                            }
                        });
                    }

                    if (!issuePageImageURL2.equals("")) {
                        issuePageImageLoader2.setAlpha(0.0f);
                        issuePageImageLoader2.setVisibility(View.VISIBLE);
                        issuePageImageLoader2.animate().setDuration(500).alpha(1.0f);
                        ImageLoader.getInstance().loadImage(issuePageImageURL2, null, null, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // Display "no internet connection" message in place of the progress bars
                                issuePageLayoutView.findViewById(R.id.issuePageContainer).setVisibility(View.GONE);
                                issuePageLayoutView.findViewById(R.id.noInternetConnectionTextView).setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Same hand-off as for the first page; doneLoadingImage starts the
                                // composite only after both sides report in.
                                image2 = loadedImage;
                                doneLoadingImage();
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        }, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                View v = (View) issuePageImageView.getParent();
                                ProgressBar issuePageImageLoader2 = (ProgressBar)v.findViewById(R.id.issuePageImageLoader2);
                                issuePageImageLoader2.setProgress((int)(((float)current / total) * 100));
                            }
                        });
                    }
                }
            }
        }
    }

    private void doneLoadingImage() {
        // A side counts as done if its URL is empty or its bitmap has arrived. With URL1 set and
        // URL2 empty, the first completed load passes the check; with both set, only the second
        // completion passes.
        if ((issuePageImageURL1.equals("") || image1 != null) && (issuePageImageURL2.equals("") || image2 != null)) {
            ProgressBar issuePageImageLoader1 = (ProgressBar) issuePageLayoutView.findViewById(R.id.issuePageImageLoader1);
            ProgressBar issuePageImageLoader2 = (ProgressBar) issuePageLayoutView.findViewById(R.id.issuePageImageLoader2);
            ProgressBar issuePageImageWaiting = (ProgressBar) issuePageLayoutView.findViewById(R.id.issuePageImageWaiting);

            // Both bars fade out even if one was never shown, which leaves a hidden bar hidden.
            issuePageImageLoader1.animate().setDuration(500).alpha(0.0f);
            issuePageImageLoader2.animate().setDuration(500).alpha(0.0f);

            issuePageImageWaiting.setAlpha(0.0f);
            issuePageImageWaiting.setVisibility(View.VISIBLE);
            // The fade-out's listener is dropped first, so it does not hide the spinner again.
            issuePageImageWaiting.animate().setListener(null).setDuration(500).alpha(1.0f);

            // The spinner stays up while the composite is drawn and saved; the image replaces it
            // once setImage is called from the task.
            new cacheDoublePageBitmap().execute();
        }
    }

    /**
     * Builds the spread from image1 and image2 on a worker thread, saves it as the cached
     * composite, then shows it.
     */
    private class cacheDoublePageBitmap extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            int width = 0;
            int height = 0;

            // Both pages: widths add up and the taller height wins, for example 800x1200 and
            // 780x1100 give 1580x1200.
            if (image1 != null && image2 != null) {
                width = image1.getWidth() + image2.getWidth();
                if (image1.getHeight() > image2.getHeight()) {
                    height = image1.getHeight();
                } else {
                    height = image2.getHeight();
                }

            } else if (image1 != null) {
                // One page only: the canvas is twice its width so it fills half of a full-width
                // spread, for example 800x1200 gives 1600x1200.
                width = image1.getWidth() * 2;
                height = image1.getHeight();

            } else if (image2 != null) {
                width = image2.getWidth() * 2;
                height = image2.getHeight();
            }

            // This local bitmap shadows the field of the same name, so the field set by
            // LoadImageFromCache is not touched here.
            Bitmap doublePageImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas imageCanvas = new Canvas(doublePageImage);
            Paint imagePaint = new Paint();

            if (image1 != null) {
                imageCanvas.drawBitmap(image1, 0, 0, imagePaint);
                image1.recycle();
            }

            if (image2 != null) {
                // The right page is aligned to the right edge: with 1580 total and 780 wide it
                // starts at x = 800; when it is the only page, 1600 - 800 = 800, so it fills the
                // right half.
                imageCanvas.drawBitmap(image2, doublePageImage.getWidth() - image2.getWidth(), 0, imagePaint);
                image2.recycle();
            }


            // This is the same cache path LoadImageFromCache reads, so after one successful save
            // later visits skip the downloads.
            final File doublePageImageFile = new File(DataCache.getInstance().cacheDir.getPath(), doublePageImageFilename);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(doublePageImageFile);
                // JPEG at quality 50 keeps the cached spread small. Any write failure is
                // swallowed, but the view below still points at the file path.
                doublePageImage.compress(Bitmap.CompressFormat.JPEG, 50, out);
                out.flush();
                out.close();
                doublePageImage.recycle();
            } catch (Exception ex) {

            }

            // getActivity() is null once the fragment is detached. In that case only the file is
            // written, for the next view. setImage must run on the UI thread, not this worker
            // thread.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        issuePageImageView.setImage(ImageSource.uri(doublePageImageFile.getPath()));
                    }
                });
            }

            return null;
        }
    }

    /**
     * Goes through the page's view, so it also works once the fragment is detached, as when the
     * cache lookup finishes after the user has paged away.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) issuePageLayoutView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, as in airplane mode, counts as offline, the same as a network that
        // exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void checkBookmarkStatus() {
        // The bookmark marker shows if either of the two page numbers of this issue is bookmarked.
        if (DataCache.getInstance().isBookmarked(issueDisplayName, issuePublishDateTime, pageNumber1) ||
                DataCache.getInstance().isBookmarked(issueDisplayName, issuePublishDateTime, pageNumber2)) {
            issuePageLayoutView.findViewById(R.id.issuePageBookmark).setVisibility(View.VISIBLE);
        } else {
            issuePageLayoutView.findViewById(R.id.issuePageBookmark).setVisibility(View.GONE);
        }
    }
}
