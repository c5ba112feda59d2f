/*
 * Checks that SetRingtoneService copies a screen's track asset into storage, registers it with
 * MediaStore and makes it the default ringtone, notification or alarm sound. It also checks that a
 * missing asset ends in an error broadcast with no default set. Each test starts the service with
 * the extras a screen sends. It then waits for the RINGTONE_SET or ERROR local broadcast that ends
 * the service's work, collected by the receiver registered in setUp.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Built from Audio448658's resource arrays; its folder locates the assets and is passed to the
     * service.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the action is kept, and setAsSound removes the first entry, so each call
                // consumes one broadcast.
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The playlist as Audio448658 builds it from its arrays and asset folder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio448658/playlist_874830_245788_448658";
        playlist = builder.addTracks(context, R.array.Audio448658_track_files, R.array.Audio448658_track_titles,
                R.array.Audio448658_track_descriptions, R.array.Audio448658_track_types).build();
    }

    /** Starts the service with the extras a screen puts in, and waits for its broadcast. */
    private String setAsSound(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_TYPE", type);
        ServiceController<SetRingtoneService> service =
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Sleeps and idles the main looper, where local broadcasts are delivered, up to 1000 times
        // 10 ms (about ten seconds), stopping as soon as a broadcast arrives.
        for (int i = 0; i < 1000 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.destroy();
        // A null result means no broadcast arrived in time.
        return broadcasts.isEmpty() ? null : broadcasts.remove(0);
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultAndPointsAtTheCopiedAsset() throws Exception {
        AudioItem item = playlist.getItem(0);
        AssetFileDescriptor asset = context.getAssets().openFd(playlist.folder + "/" + item.uri);
        // The copied file's length is later compared with this asset length.
        long assetLength = asset.getLength();
        asset.close();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        // Index t pairs each RingtoneManager type with its system setting, its MediaStore flag and
        // the folder the copy must land in.
        for (int t = 0; t < types.length; t++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, setAsSound(item, types[t]));
            // The system setting holds a content URI whose MediaStore row describes the copy.
            Uri uri = Uri.parse(Settings.System.getString(context.getContentResolver(), settings[t]));
            Cursor row = context.getContentResolver().query(uri, null, null, null, null);
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(assetLength, copy.length());
            assertEquals(folders[t], copy.getParentFile().getName());
            assertEquals(item.title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            for (int f = 0; f < flags.length; f++) {
                // Exactly the flag for this type is 1 and the other two are 0; the flag name is
                // the failure message.
                assertEquals(flags[f], f == t ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
            }
            row.close();
        }
    }

    @Test
    public void aMissingAssetBroadcastsErrorAndLeavesTheRingtone() throws Exception {
        AudioItem item = new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET);
        assertEquals(SetRingtoneService.ERROR, setAsSound(item, RingtoneManager.TYPE_RINGTONE));
        // The service broadcasts ERROR and leaves the ringtone setting unset.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
    }
}
