/*
 * Checks on Audio448698, under Robolectric, that the track info dialog still opens for a playlist
 * item whose asset cannot be opened. The dialog must show the item's own title and description and
 * hide the artist, album, year and shoutcast rows. The test launches the screen through AppHost,
 * points the third item at an unopenable uri, chooses track info from that row's context menu and
 * reads the newest dialog from ShadowDialog. closeScreen uses the controller and host the test
 * assigns, so both must be set before anything can fail.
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Audio448698 does otherwise than Audio448656 (the shared jobs, its blink and its tags
 * in the right rows included, are in ScreenTest): track info of an asset that cannot be opened
 * still opens, with the item's own title and description.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448698Test
{
    private AppHost host;
    private ActivityController<Audio448698> controller;

    /** Ends the screen and its services, so that its receivers hear no later test. */
    @After
    public void closeScreen()
    {
        // Runs the rest of the lifecycle in Android's order before the host closes, so the screen
        // stops while its services still exist.
        controller.pause().stop().destroy();
        host.close();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception
    {
        host = new AppHost();
        controller = host.<Audio448698>launch("Audio448698");
        Audio448698 activity = controller.get();
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // The item is fetched from the adapter at the same index, 2, that the context menu is
        // opened on, so the changed uri is what track info reads.
        AudioItem item = (AudioItem)((PlaylistAdapter)list.getAdapter()).getItem(2);
        item.uri = "missing.ogg";

        host.chooseFromContextMenu(activity, 2, R.string.audio_context_menu_track_info);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(item.title, ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(item.description, ((TextView)info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Once the dialog is built, the screen must hold no item in trackInfoItem.
        assertNull(activity.trackInfoItem);
    }
}
