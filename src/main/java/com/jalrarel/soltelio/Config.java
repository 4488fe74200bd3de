/*
 * Holds the app settings, parsed once from the bundled xml_config resource into configArray. It
 * also holds the advert script from the advert_js.html asset and the page and panel lists split
 * from pipe-separated values. getInstance(Context) must run before processConfig so the context is
 * set, and processedConfig turns later calls into no-ops.
 */
package com.jalrarel.soltelio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Config {

    public String[] staticPageNames;
    public String[] staticPageIDs;
    public String[] staticPageURLs;
    public String[] staticPageContent;
    public String[] staticPageOpenURLsInBrowser;
    public String[] settingsPanels;
    public String advertJS;

    public HashMap<String, String> configArray;

    public boolean processedConfig;
    private Context context;

    // Singleton method - Start
    private static Config instance = null;

    private Config() {
    }

    /**
     * Each call replaces the stored context. processConfig uses whichever was set last. Only the
     * application context is kept, so the singleton holds no activity.
     */
    public static Config getInstance(Context context) {
        instance = getInstance();
        instance.context = context.getApplicationContext();

        return instance;
    }

    /**
     * Lazily creates the single instance with an empty map. It can be read before a context is
     * stored, but it cannot be processed until then.
     */
    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
            instance.configArray = new HashMap<>();
            instance.processedConfig = false;
        }

        return instance;
    }
    // Singleton method - End

    public void processConfig() throws XmlPullParserException, IOException {
        if (!processedConfig) {
            Resources res = instance.context.getResources();

            XmlResourceParser parser;
            parser = res.getXml(R.xml.xml_config);
            parser.next();

            int eventType = parser.getEventType();

            String tempKey = "";
            String tempValue = "";

            // The parse is flat. Each element name becomes a key, its last text or CDATA becomes
            // the value, and the pair is written at the end tag, so <a>x</a> stores a=x and an
            // empty element stores an empty string. Every end tag writes under the name of the
            // most recent start tag, so a closing parent writes again to its last child's key, not
            // its own.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tempKey = parser.getName();
                        tempValue = "";
                        break;

                    case XmlPullParser.CDSECT:
                    case XmlPullParser.TEXT:
                        tempValue = parser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if (!tempKey.equals("")) {
                            configArray.put(tempKey, tempValue);
                        }
                        break;

                    default:
                        break;
                }

                eventType = parser.next();
            }
            parser.close();

            // The asset is read in a single read sized by available(), and the script is decoded
            // with the platform default charset.
            InputStream input = instance.context.getAssets().open("advert_js.html");
            int size = input.available();
            byte[] buffer = new byte[size];
            if (input.read(buffer) == 0) {
                Log.v(DataCache.getInstance().globalLogTag, "Error in reading file 'advert_js.html'");
            }
            input.close();
            advertJS = new String(buffer);

            // Each key must be present, or split throws. Names, ids and panels drop trailing empty
            // entries. URLs, content and the open-in-browser flags use limit -1, so "a|b|" gives
            // [a, b, ""] instead of [a, b], keeping one slot per page. Content is split on the
            // literal text mo|mo, so page HTML can contain single pipes.
            staticPageNames = configArray.get("static_page_names").split("\\|");
            staticPageIDs = configArray.get("static_page_ids").split("\\|");
            staticPageURLs = configArray.get("static_page_urls").split("\\|", -1);
            staticPageContent = configArray.get("static_page_content").split("mo\\|mo", -1);
            staticPageOpenURLsInBrowser = configArray.get("static_page_open_urls_in_browser").split("\\|", -1);

            settingsPanels = configArray.get("settings_panels").split("\\|");

            processedConfig = true;
        }
    }

}
