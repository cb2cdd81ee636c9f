package com.elvabex.diamond;

import android.content.Context;

// The app's name, for texts that speak of the app.
public class AppInfo {

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return nameResId != 0 ? context.getString(nameResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
