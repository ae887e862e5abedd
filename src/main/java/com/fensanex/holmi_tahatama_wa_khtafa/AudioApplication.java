/*
 * Start-up hook that passes the application context to NetworkChecker before the app's activities
 * and services are created.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Application;

/**
 * The app: hands its context to the static helpers that have none (NetworkChecker, and through
 * it AudioCacheMap).
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
    }
}
