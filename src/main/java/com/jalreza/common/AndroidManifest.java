/*
 * Gets this app's own package info with its activity list and checks whether any declared activity
 * name equals className exactly. A package with no activities, or a failed lookup (which is
 * logged), gives false.
 */
package com.jalreza.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class AndroidManifest {

    /**
     * Whether the app's manifest declares the activity.
     */
    public static boolean hasActivities(Context context, String className) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null) {
                for (ActivityInfo activity : activities) {
                    if (className.equals(activity.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e.toString());
        }
        return false;
    }
}
