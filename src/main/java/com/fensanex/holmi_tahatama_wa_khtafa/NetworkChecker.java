/*
 * Static helpers for connectivity, storage state and the audio cache folder, all reading a context
 * stored once by init(). isConnected() reports false before init(), while getCacheDirectory()
 * needs init() to have run.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Network and storage checks for the audio cache, without a Context: the application context is
 * given once by AudioApplication.
 */
public class NetworkChecker {

    private static Context appContext;

    static void init(Context context) {
        // Keeps the application context rather than the one given, so no Activity is held by this
        // static field.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Directory of the downloaded audio files: on external storage when mounted, else in the
     * app's files.
     */
    static File getCacheDirectory() {
        // getExternalFilesDir can return null even when storage is mounted. In that case the
        // internal files directory is used, giving files/audio_cache.
        File base = isStorageReady() ? appContext.getExternalFilesDir(null) : null;
        return new File(base != null ? base : appContext.getFilesDir(), "audio_cache");
    }
}
