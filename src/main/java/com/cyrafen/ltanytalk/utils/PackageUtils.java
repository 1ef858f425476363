package com.cyrafen.ltanytalk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
    /**
     * Returns the manifest's versionName, or null if the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 reads only the basic package info, which includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
