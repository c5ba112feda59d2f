/*
 * Base activity for every screen. onCreate lays out the screen through the subclass's
 * setContentView and then sets up the theme's action bar: it hides the bar, or shows the Up arrow
 * according to isParentReachable. onPostCreate passes the primary colour to onToolbarSwatchReady
 * and queues onDelayedAdLoad on the window. Subclasses supply their parent class names and their
 * analytics strings through the abstract getters. onOptionsItemSelected turns the Up arrow into a
 * plain finish.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, the toolbar (the theme's action bar) with
 * its title and Up arrow, hands the toolbar's colours to the screen and asks it to load its ads
 * once it is up. The analytics hooks are only declared: the app has no analytics service.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen's parent can be reached: one of the classes the screen names as its
     * parents is an activity of this app.
     */
    public static class ParentChecker
    {
        /**
         * Returns true as soon as one named parent resolves to a declared activity of this
         * package. A screen that is not an AndromoActivity, or that returns a null array, is never
         * reachable, and an empty array falls through to false.
         */
        public boolean isReachable(Activity activity, String style)
        {
            if(!(activity instanceof AndromoActivity)) return false;
            String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
            if(classNames == null) return false;
            for(String className : classNames)
            {
                try
                {
                    // getActivityInfo throws NameNotFoundException for a class that is not a
                    // declared activity, so only declared activities count. Flags 0 ask for no
                    // extra metadata.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                }
                catch(PackageManager.NameNotFoundException e)
                {
                    // not an activity of this app
                }
            }
            return false;
        }
    }

    /**
     * The base answers false, so the Up arrow stays hidden unless a subclass overrides this.
     */
    protected boolean isParentReachable() { return false; }

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected boolean isToolbarEnabled() { return true; }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is touched, so the screen's views exist when the toolbar is
        // configured.
        setContentView();
        // This is null when the theme has no action bar, and then nothing is configured.
        ActionBar toolbar = getSupportActionBar();
        if(toolbar != null)
        {
            if(!isToolbarEnabled()) toolbar.hide();
            else toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now: it gets the toolbar's background colour (white
        // = none) and no override colour (white), then loads its ads once the window is up.
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.getColor(this, R.attr.colorPrimary) : Color.WHITE, Color.WHITE);
        // Posting to the decor view defers the ad load until the work already queued on the UI
        // thread has run. The isFinishing check skips it when the screen was closed in the
        // meantime.
        getWindow().getDecorView().post(new Runnable() { @Override public void run() { if(!isFinishing()) onDelayedAdLoad(); } });
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * appBarSwatchColor: the toolbar's background colour; toolbarOverrideColor: the colour for
     * text and icons on it. Color.WHITE (-1) means none.
     */
    protected void onToolbarSwatchReady(int appBarSwatchColor, int toolbarOverrideColor) { }

    public void onDelayedAdLoad() { }

    /**
     * The base adds no items of its own; showBaseItems is kept for the screens' calls.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showBaseItems)
    {
        // Returns the platform's default answer for the menu; the inflater is not used.
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow, shown only when the parent is reachable, goes back to it.
        if(item.getItemId() == android.R.id.home)
        {
            // Finishing returns to the screen below in the back stack rather than starting the
            // parent anew.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
