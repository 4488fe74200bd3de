/*
 * Shows either inline HTML or a URL in a WebView, driven by the content, url, openURLsInBrowser
 * and isAdvert extras. In advert mode every navigation is handed to an outside viewer and the
 * screen closes. Otherwise GenericWebViewClient decides, link by link, whether to follow it in
 * place, hand it to another app, or turn a mailto: link into an email chooser through
 * showComposeEmailIntent. While a page loads, Activity_LoadingOverlay is shown on top and is
 * finished when loading ends. Back steps through the WebView history before closing.
 */
package com.jalrarel.soltelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Activity_GenericWebView extends Activity {

    public String webViewContent = "";
    public String webViewURL = "";
    public boolean openURLsInBrowser;
    public boolean isAdvert;

    public WebView genericWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_webview);

        // Callers must pass both content and url, using an empty string for the one they do not
        // use, because both are compared with equals below.
        webViewContent = getIntent().getStringExtra("content");
        webViewURL = getIntent().getStringExtra("url");
        // Links leave the app by default unless the caller passes openURLsInBrowser as false.
        openURLsInBrowser = getIntent().getBooleanExtra("openURLsInBrowser", true);
        isAdvert = getIntent().getBooleanExtra("isAdvert", false);

        genericWebView = (WebView)findViewById(R.id.genericWebView);
        genericWebView.setBackgroundColor(Color.BLACK);
        genericWebView.getSettings().setJavaScriptEnabled(true);
        if (isAdvert) {
            genericWebView.setWebViewClient(new AdvertWebViewClient(this));
        }
        else {
            genericWebView.setWebViewClient(new GenericWebViewClient(this));
            // Zoom, wide viewport and overview mode apply only to remote URLs. Inline content
            // keeps the default settings.
            if (!webViewURL.equals("")) {
                genericWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                genericWebView.getSettings().setBuiltInZoomControls(true);
                genericWebView.getSettings().setSupportZoom(true);
                genericWebView.getSettings().setUseWideViewPort(true);
                genericWebView.getSettings().setLoadWithOverviewMode(true);
            }
        }

        // Content wins when both content and url are set. A mailto: url opens the email chooser
        // instead of loading anything. Errors there are ignored and the WebView stays empty.
        if (!webViewContent.equals("")) {
            genericWebView.loadData(webViewContent, "text/html", "UTF-8");
        }
        else if (!webViewURL.equals("")) {
            if (webViewURL.startsWith("mailto:")) {
                try {
                    showComposeEmailIntent(webViewURL);
                }
                catch (Exception e) {}
            }
            else {
                genericWebView.loadUrl(webViewURL);
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
        // The home button closes the screen, and all other items are left unhandled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    public void showComposeEmailIntent(String url) throws UnsupportedEncodingException {
        Intent composeEmailIntent = new Intent(Intent.ACTION_SEND);
        composeEmailIntent.setType("text/plain");

        String[] urlValues = url.split("\\?", 2);
        String email = urlValues[0].replace("mailto:", "");
        composeEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });

        if (urlValues.length > 1) {
            String[] urlParams = urlValues[1].split("&");
            for (String urlParam : urlParams) {
                if (urlParam.startsWith("subject=")) {
                    composeEmailIntent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(urlParam.replace("subject=", ""), "UTF-8"));
                }
                else if (urlParam.startsWith("body=")) {
                    composeEmailIntent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(urlParam.replace("body=", ""), "UTF-8"));
                }
                else if (urlParam.startsWith("cc=")) {
                    composeEmailIntent.putExtra(Intent.EXTRA_CC, new String[]{ URLDecoder.decode(urlParam.replace("cc=", ""), "UTF-8") });
                }
                else if (urlParam.startsWith("bcc=")) {
                    composeEmailIntent.putExtra(Intent.EXTRA_BCC, new String[]{ URLDecoder.decode(urlParam.replace("bcc=", ""), "UTF-8") });
                }
            }
        }


        // After the chooser is started, an advert screen finishes so it is not left behind the
        // email app.
        startActivity(Intent.createChooser(composeEmailIntent, "Send Email"));
        if (isAdvert) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back walks the WebView history first and closes the screen only when no history is left.
        // Other keys get the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if(genericWebView.canGoBack()) {
                        genericWebView.goBack();
                    }
                    else {
                        finish();
                    }
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    class GenericWebViewClient extends WebViewClient {

        private Activity_GenericWebView _parent;

        public GenericWebViewClient(Activity_GenericWebView parent) {
            _parent = parent;
        }

        /**
         * Returning true tells the WebView that the app handled the link and that it must not load
         * it. A mailto: link always goes to the chooser. Other links open in an outside app when
         * the screen shows inline content or when openURLsInBrowser is true. Only a URL page with
         * openURLsInBrowser false follows links inside this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            if (url.startsWith("mailto:")) {
                result = true;
                try {
                    _parent.showComposeEmailIntent(url);
                }
                catch (Exception e) {}
            }
            else if (!_parent.webViewContent.equals("") || _parent.openURLsInBrowser) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                _parent.startActivity(browserIntent);
                result = true;
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            startActivity(new Intent(_parent, Activity_LoadingOverlay.class));
            overridePendingTransition(R.anim.fade_in, R.anim.nothing);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Activity_LoadingOverlay.instance.finish();
            Activity_LoadingOverlay.instance.overridePendingTransition(R.anim.nothing, R.anim.fade_out);
        }

    }

    class AdvertWebViewClient extends WebViewClient {

        private Activity_GenericWebView _parent;

        public AdvertWebViewClient(Activity_GenericWebView parent) {
            _parent = parent;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Advert pages never navigate in place. Every link goes out through an ACTION_VIEW
            // intent, and because this client is set only in advert mode, the screen then closes.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            _parent.startActivity(browserIntent);

            if (_parent.isAdvert) {
                _parent.finish();
            }

            return true;
        }

    }

}
