package com.jalrarel.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalrarel.soltelio.Config;
import com.jalrarel.soltelio.DataCache;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Lazily created singleton. appContext must be set before registerGCM, because both the GCM
 * instance and the preferences use it.
 */
public class GCMRegistration {


    // Strings for storing registration ids and app versions
    private static final String REG_ID = "registrationID";
    /**
     * The versionCode stored with the ID. A mismatch forces registration again.
     */
    private static final String APP_VERSION = "appVersion";

    // Singleton class implementation
    private GCMRegistration() {
    }

    private static GCMRegistration instance = null;

    public static GCMRegistration getInstance() {
        if (instance == null)
            instance = new GCMRegistration();

        return instance;
    }


    // Setup properties
    private GoogleCloudMessaging gcm;
    private String registrationID;

    // App Context
    public Context appContext;


    public void registerGCM() {

        // An ID already held in memory skips the preference lookup and the network registration
        // for the rest of the process.
        if (TextUtils.isEmpty(instance.registrationID) ) {

            doRegisterGCM();

        }

    }


    /**
     * Returns the stored ID, or "" when none is valid. In that case registration starts in the
     * background and the returned value is still "".
     */
    private String doRegisterGCM() {

        // Instantiate Google Mobile Services gcm instance
        instance.gcm = GoogleCloudMessaging.getInstance(instance.appContext);

        // Get existing registration ID stored on device
        instance.registrationID = getRegistrationId(instance.appContext);

        if (TextUtils.isEmpty(instance.registrationID)) {
            registerInBackground();
        }

        return instance.registrationID;
    }

    // Get registration ID stored in SharedPreferences
    private String getRegistrationId(Context context) {

        // The file name depends on app_display_name, so changing that name makes the stored ID
        // unreachable. The notification service reads allowNotifications from this same file.
        SharedPreferences prefs = context.getSharedPreferences(
                "SolteLio - " + Config.getInstance().configArray.get("app_display_name"), Context.MODE_PRIVATE);

        String registrationId = prefs.getString(REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.

        int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
        // A missing version defaults to Integer.MIN_VALUE, which never equals a real versionCode.
        // Stored 12 against current 13 also returns "", which triggers a new registration.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }

        return registrationId;
    }

    // Get app versionCode
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // A failed lookup yields 0, which is then stored and compared like any other version.
            return packageInfo.versionCode;
        } catch (Exception e) {
            // should never happen
            return 0;
        }
    }

    // Registers app with GCM servers asynchronously.
    private void registerInBackground() {

        Log.v(DataCache.getInstance().globalLogTag, "Register Device Token: " + instance.registrationID);

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {

                    if (instance.gcm == null) {
                        instance.gcm = GoogleCloudMessaging.getInstance(instance.appContext);
                    }

                    // register blocks on the network, which is why it runs in doInBackground. An
                    // exception leaves the ID unset, so the next registerGCM call tries again.
                    instance.registrationID = instance.gcm.register(Config.getInstance().configArray.get("android_google_project_id"));
                    // Send the registration ID to the app server
                    shareRegistrationIDWithAppServer(instance.registrationID);

                } catch (Exception ex) {
                    // Errors are ignored; registration is not retried here.
                }

                return "";
            }

        }.execute(null, null, null);
    }

    // Stores the registration ID and app versionCode in the application's
    // {@code SharedPreferences}.
    private void storeRegistrationId(Context context, String regID) {
        SharedPreferences prefs = context.getSharedPreferences(
                "SolteLio - " + Config.getInstance().configArray.get("app_display_name"), Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID, regID);
        editor.putInt(APP_VERSION, appVersion);
        // apply writes to disk asynchronously.
        editor.apply();
    }

    private void shareRegistrationIDWithAppServer(String regID) {

        // add device token to paramater array and get folder name
        RequestParams params = new RequestParams();
        // The server receives the token, the configured client folder and a fixed "Android" device
        // type.
        params.put("device_token", regID);
        params.put("client_folder", Config.getInstance().configArray.get("client_folder"));
        params.put("device_type", "Android");

        Log.v(DataCache.getInstance().globalLogTag, "Register device token");

        AsyncHttpClient client = new AsyncHttpClient();
        // Only sendResponseMessage does anything: the ID is stored once the server has answered
        // with a success status, so a refused or failed request is tried again on the next launch.
        client.post(Config.getInstance().configArray.get("push_notifications_operation_url"), params, new ResponseHandlerInterface() {

            @Override
            public void setUseSynchronousMode(boolean useSynchronousMode) {
            }

            @Override
            public void setRequestURI(URI requestURI) {
            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {
            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void sendStartMessage() {
            }

            @Override
            public void sendRetryMessage(int retryNo) {
            }

            // Reads the ID from the singleton, not the regID argument.
            @Override
            public void sendResponseMessage(HttpResponse response) throws IOException {
                // Persist the regID together with the current app version
                if (response.getStatusLine().getStatusCode() < 300) {
                    storeRegistrationId(instance.appContext, instance.registrationID);
                }
            }

            @Override
            public void sendProgressMessage(int bytesWritten, int bytesTotal) {
            }

            @Override
            public void sendFinishMessage() {
            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void sendCancelMessage() {
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public Header[] getRequestHeaders() {
                return null;
            }

        });
    }

}
