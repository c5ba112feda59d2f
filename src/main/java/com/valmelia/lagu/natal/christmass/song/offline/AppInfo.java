/*
 * Resolves the app's display label from its manifest.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.content.Context;

/**
 * The app's label, used where there is nothing else to share.
 */
public class AppInfo
{
    /**
     * labelRes is 0 when the manifest label is a literal string rather than a resource.
     */
    public static int getLabelId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId)
    {
        // A positive id is read as a string resource. Zero or less falls back to the label the
        // package manager loads.
        if(labelId > 0) return context.getString(labelId);
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
