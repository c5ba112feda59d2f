/*
 * Drives Audio448658 through AppHost as the launcher would, with a fresh host and screen for each
 * test. The first test breaks one row's asset path and opens that row's track info from the
 * context menu. The second shows the progress dialog with no track chosen and waits for it to end
 * in a toast.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What Audio448658 does otherwise than the other screens (the shared jobs are in ScreenTest): its
 * track info opens with the item's own title and description when the asset cannot be opened,
 * and a progress dialog with no track to look up ends in a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448658Test
{
    private AppHost host;
    private ActivityController<Audio448658> controller;
    private Audio448658 activity;

    @Before
    public void openScreen() throws Exception
    {
        // A new host for each test, so its services and delivered intents start empty.
        host = new AppHost();
        controller = host.launch("Audio448658");
        activity = controller.get();
    }

    @After
    public void closeScreen()
    {
        // The screen goes through its lifecycle before the host destroys the services it bound.
        controller.pause().stop().destroy();
        host.close();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly()
    {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Row 1 is the adapter's second item; pointing its uri at an asset that does not exist
        // makes opening it fail.
        AudioItem item = (AudioItem)((PlaylistAdapter)list.getAdapter()).getItem(1);
        item.uri = "missing.ogg";

        // Returns only after the lookup and the dialog have settled.
        host.chooseFromContextMenu(activity, 1, R.string.audio_context_menu_track_info);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(item.title, ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(item.description, ((TextView)info.findViewById(R.id.description_text)).getText().toString());
        // With no tags read, the tag rows are hidden instead of shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        // The item is cleared once the lookup has ended.
        assertNull(activity.trackInfoItem);
    }

    @Test
    public void progressDialogWithNoTrackEndsInAToast()
    {
        // Dialog id 3 is shown directly, with no track chosen first.
        activity.showDialog(3);
        host.settle();

        // Robolectric's removeDialog forgets the dialog but, unlike a device, leaves it open.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
