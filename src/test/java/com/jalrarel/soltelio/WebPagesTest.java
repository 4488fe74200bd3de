/*
 * Covers the app's web-view screens: the About and Contact pages reached from the main menu, and
 * the full-screen launch advert. For the advert, a phone_launch_ad snippet set in Config is
 * wrapped in a page and loaded as base64. The page then reports "advert_loaded:<height>" through a
 * console message, which starts the countdown that ends on the main screen. webView looks the view
 * up in the current top activity, so it has to be called once the expected screen is on top.
 */
package com.jalrarel.soltelio;

import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagesTest extends AppTestBase {

    static WebView webView(int id) {
        return (WebView) AppStart.top().findViewById(id);
    }

    static void back(Activity_GenericWebView page) {
        // Sends only a key-down Back event, straight to onKeyDown.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void staticPagesOpenTheirUrlOrContentAndSendLinksWhereTheConfigSays() throws Exception {
        Activity_Main main = startMain();
        tapMenu(main, "About");
        Activity_GenericWebView about = (Activity_GenericWebView) AppStart.top();
        WebView web = webView(R.id.genericWebView);
        ShadowWebView engine = shadowOf(web);
        assertEquals("https://example.com/", engine.getLastLoadedUrl());
        WebViewClient client = engine.getWebViewClient();
        // While the page is loading, the loading overlay is on top; finishing the load clears it.
        client.onPageStarted(web, "https://example.com/", null);
        AppStart.run(300);
        assertTrue(AppStart.top() instanceof Activity_LoadingOverlay);
        client.onPageFinished(web, "https://example.com/");
        AppStart.run(300);
        // A link to another example.com page stays in the web view.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/more"));
        engine.pushEntryToHistory("https://example.com/");
        engine.pushEntryToHistory("https://example.com/more");
        // With two history entries, the first Back goes back once; the second finishes the
        // activity.
        back(about);
        assertFalse(about.isFinishing());
        assertEquals(1, engine.getGoBackInvocations());
        back(about);
        assertTrue(about.isFinishing());
        AppStart.run(300);

        tapMenu(main, "Contact");
        Activity_GenericWebView contact = (Activity_GenericWebView) AppStart.top();
        web = webView(R.id.genericWebView);
        // Contact loads inline content, and every link it loads is handed off: an https link
        // starts a browser intent.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Write to the editor"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));
        Intent browser = nextStarted();
        assertEquals("https://example.com/", browser.getDataString());
        // A mailto link starts an intent wrapping an ACTION_SEND in EXTRA_INTENT. The to, subject,
        // body (with %20 decoded), cc and bcc fields are each copied into their extras.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:editor@example.com?subject=Hello&body=Hi%20there&cc=desk@example.com&bcc=archive@example.com");
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(Arrays.asList("editor@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi there", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Arrays.asList("desk@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_CC)));
        assertEquals(Arrays.asList("archive@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_BCC)));
        assertFalse(contact.isFinishing());
    }

    static Activity_FullLaunchAdvert launchWithAdvert() throws Exception {
        // The config is processed first so that the advert snippet set afterwards is the one the
        // launch reads.
        Config.getInstance(RuntimeEnvironment.getApplication()).processConfig();
        Config.getInstance().configArray.put("phone_launch_ad", "<a href='https://example.com/offer'><img src='https://example.com/ad.png'/></a>");
        AppStart.launch();
        AppStart.runUntil(5000, () -> AppStart.top() instanceof Activity_FullLaunchAdvert);
        return (Activity_FullLaunchAdvert) AppStart.top();
    }

    static void advertLoaded(int height) {
        // Stands in for the advert page reporting its height through a console message.
        shadowOf(webView(R.id.advertWebViewFull)).getWebChromeClient().onConsoleMessage(new ConsoleMessage("advert_loaded:" + height, "", 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void launchAdvertCountsDownFromFiveThenOpensTheMainScreen() throws Exception {
        Activity_FullLaunchAdvert advert = launchWithAdvert();
        ShadowWebView.LoadData load = shadowOf(webView(R.id.advertWebViewFull)).getLastLoadData();
        assertEquals("base64", load.encoding);
        String page = new String(Base64.decode(load.data, Base64.DEFAULT), "UTF-8");
        // The decoded page holds the advert script, the link and a black background, and it ends
        // with the snippet followed by the closing body and html tags.
        assertTrue(page.contains(Config.getInstance().advertJS) && page.contains("https://example.com/offer") && page.contains("body{background:#000;}") && page.endsWith("https://example.com/ad.png'/></a></body></html>"));
        advertLoaded(480);
        TextView text = (TextView) advert.findViewById(R.id.advertTextView);
        AppStart.run(100);
        // Once the advert has loaded, the countdown text starts at 5 and reads 4 two seconds
        // later, and within 6000 ms the main screen opens with firstLaunch=true.
        assertEquals("Advertisement will close in 5 seconds", text.getText().toString());
        AppStart.run(2000);
        assertEquals("Advertisement will close in 4 seconds", text.getText().toString());
        AppStart.runUntil(6000, () -> AppStart.top() instanceof Activity_Main);
        assertTrue(advert.isDestroyed());
        assertTrue(AppStart.top().getIntent().getBooleanExtra("firstLaunch", false));
    }

    @Test
    public void launchAdvertStopsOnDontCloseSendsLinksToAdvertPagesAndClosesOnCloseOrAnEmptyAdvert() throws Exception {
        Activity_FullLaunchAdvert advert = launchWithAdvert();
        advertLoaded(480);
        // Don't Close stops the countdown: the text becomes "Advertisement" and the advert stays
        // on top for 7000 ms.
        advert.findViewById(R.id.advertFullDontClose).performClick();
        AppStart.run(7000);
        assertEquals("Advertisement", ((TextView) advert.findViewById(R.id.advertTextView)).getText().toString());
        assertTrue(AppStart.top() == advert);
        // An advert link opens the generic web view flagged isAdvert with that URL. Back returns
        // to the advert, and Close opens the main screen.
        shadowOf(webView(R.id.advertWebViewFull)).getWebViewClient().shouldOverrideUrlLoading(webView(R.id.advertWebViewFull), "https://example.com/offer");
        AppStart.run(300);
        Activity_GenericWebView offer = (Activity_GenericWebView) AppStart.top();
        assertTrue(offer.isAdvert);
        assertEquals("https://example.com/offer", shadowOf(webView(R.id.genericWebView)).getLastLoadedUrl());
        back(offer);
        AppStart.run(300);
        advert.findViewById(R.id.advertFullClose).performClick();
        AppStart.run(300);
        assertTrue(AppStart.top() instanceof Activity_Main);

        AppStart.newProcess();
        advert = launchWithAdvert();
        // An advert that reports a height of 1 closes itself and opens the main screen.
        advertLoaded(1);
        AppStart.run(300);
        assertTrue(advert.isDestroyed());
        assertTrue(AppStart.top() instanceof Activity_Main);
    }

    @Test
    public void launchAdvertKeptOpenInItsLastSecondOrLeftByBackOpensNothing() throws Exception {
        Activity_FullLaunchAdvert advert = launchWithAdvert();
        advertLoaded(480);
        TextView text = (TextView) advert.findViewById(R.id.advertTextView);
        // Don't Close still works when pressed at "1 seconds": the advert remains on top.
        await(() -> text.getText().toString().equals("Advertisement will close in 1 seconds"));
        advert.findViewById(R.id.advertFullDontClose).performClick();
        AppStart.run(2000);
        assertTrue(AppStart.top() == advert);

        AppStart.newProcess();
        advert = launchWithAdvert();
        advertLoaded(480);
        AppStart.run(1000);
        // Leaving the advert with Back during the countdown opens nothing, so no activity is left
        // on top.
        advert.onBackPressed();
        AppStart.run(6000);
        assertNull(AppStart.top());
    }
}
