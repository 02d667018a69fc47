/*
 * Once the app starts, APP_DIR holds the external storage root path plus "/" and
 * BuildConfig.APP_FOLDER.
 */
package com.prilabex.client;

import android.app.Application;
import android.os.Environment;

public class App extends Application {

    public static String APP_DIR;

    @Override
    public void onCreate() {
        super.onCreate();
        APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + BuildConfig.APP_FOLDER;
    }
}
