package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: ads are not rebuilt. This plain stand-in lets the screens run; it loads and shows no
 * ad, so the banner space stays empty.
 */
public class AdManager
{
    public static void loadBanner(Activity activity, LinearLayout container) { }

    public static void reset() { }
}
