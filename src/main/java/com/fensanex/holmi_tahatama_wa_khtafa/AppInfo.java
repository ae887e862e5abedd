/*
 * Static theme and label lookups: the accent colour is read from the theme through ScreenUtils.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.content.Context;

/**
 * The app's name and accent colour.
 */
public class AppInfo {

    public static int getAccentColor(Context context) {
        return ScreenUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * Name of the player for "Listening to …" when no track is known: the app's label.
     */
    public static String getPlayerName(Context context, int accentColor) {
        // The label comes from the application info in the manifest and is loaded anew on each
        // call.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
