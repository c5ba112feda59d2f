/*
 * Runs every test once for each screen listed in AppHost.SCREENS, launching the screen through
 * AppHost before each test and tearing both down afterwards. The tests tap rows, controls, menus
 * and context menus on the real layout. They check the results on screen, in the AudioService the
 * screen binds to, in the saved shuffle and repeat preferences and in the intents the screen
 * starts. Expected values come from the screen's own resources, named after the screen, so the
 * same tests hold for every screen. Helpers at the end find views, resources and asset tags, and
 * set what a screen's playlist manager holds.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The screens' jobs, each screen opened from its launcher entry in AppHost. A screen joins by its
 * line in AppHost.SCREENS.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Each parameter array holds only the screen name, which the runner passes to the
        // constructor and shows as the test name.
        Object[][] screens = new Object[AppHost.SCREENS.length][];
        for(int i = 0; i < screens.length; i++) screens[i] = new Object[]{ AppHost.SCREENS[i] };
        return Arrays.asList(screens);
    }

    private final String screen;
    private AppHost host;
    private ActivityController<Activity> controller;
    private Activity activity;
    private String[] titles;

    public ScreenTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void openScreen() throws Exception
    {
        host = new AppHost();
        controller = host.launch(screen);
        activity = controller.get();
        // Titles come from the array named after the screen, <screen>_track_titles, and serve as
        // the expected values throughout.
        titles = activity.getResources().getStringArray(resource("array", screen + "_track_titles"));
    }

    @After
    public void closeScreen()
    {
        // The activity is taken through its full teardown before the host is closed.
        controller.pause().stop().destroy();
        host.close();
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrack()
    {
        assertEquals(activity.getString(resource("string", screen + "_activity_title")), activity.getTitle().toString());
        assertEquals(titles.length, list().getAdapter().getItemCount());
        // Only rows the RecyclerView has laid out are children, so just those are compared, in
        // order, with the titles.
        for(int i = 0; i < list().getChildCount(); i++)
            assertEquals(titles[i], ((TextView)row(i).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndTheTimeBlinksWhilePaused()
    {
        row(1).performClick();
        host.settle();
        AudioService service = host.audioService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(TimeFormat.format(service.getDuration()), text(R.id.time_total));
        assertTrue(service.getDuration() > 0);
        // While playing, pause is visible and play is gone, and the played row is marked
        // activated.
        assertShowing(R.id.pause, R.id.play);
        assertTrue(row(1).isActivated());
        // Advancing the main looper by one second of playback moves the shown position to 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertShowing(R.id.play, R.id.pause);
        // Sampling the time view at three half-second steps while paused must catch it both
        // visible and invisible, so it blinks rather than staying shown or hidden.
        Set<Integer> seen = new HashSet<Integer>();
        for(int i = 0; i < 3; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(titles[1], service.getCurrentItem().title);
        // Resuming plays the same track and leaves the time view shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void controlsMoveSeekAndKeepShuffleAndRepeat()
    {
        row(0).performClick();
        host.settle();
        AudioService service = host.audioService();
        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, seeking to
        // 2000 ms, which shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Modes are kept in the preferences file named after AudioActivity, under PLAYLIST_MODE
        // and REPEAT_MODE.
        SharedPreferences settings = activity.getSharedPreferences(AppHost.PKG + "AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Each click steps the repeat mode: the first gives ONE_TRACK, the second ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu items set the modes directly, overwriting both saved values and the service's
        // repeat mode.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("OFF", settings.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void menuSharesWhatPlaysAndStops()
    {
        row(2).performClick();
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string formatted with the playing track's title.
        assertEquals(activity.getString(R.string.listening_to, titles[2]), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService().getPlaybackState());
        assertShowing(R.id.play, R.id.pause);
        // After stop, play is offered again and the title shows no_track.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void contextMenuShowsTagsSetsASoundAndShares() throws Exception
    {
        host.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
        // Expected tags are read from the track's Ogg asset itself.
        Map<String, String> tags = tags(0);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertNotNull(info);
        assertTag(info, R.id.artist_text, tags.get("ARTIST"));
        assertTag(info, R.id.album_text, tags.get("ALBUM"));
        assertTag(info, R.id.year_text, tags.get("DATE"));

        // Write settings through the system screen, then storage through the permission prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With WRITE_SETTINGS refused, confirming the prompt sends the user to the system's
        // manage-write-settings screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        host.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with the setting now allowed moves on to the external-storage
        // permission request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_GRANTED });
        host.settle();
        // Once storage is granted, the last intent AppHost saw delivered must be the
        // SetRingtoneService start, carrying the notification type and row 0's item.
        Intent set = host.delivered.get(host.delivered.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        assertEquals(titles[0], ((AudioItem)set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        host.chooseFromContextMenu(activity, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRefusedPromptSetsNoSound()
    {
        writeSettings(AppOpsManager.MODE_ERRORED);
        host.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        // Declining the prompt starts no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // With settings already allowed the storage prompt comes directly; denying it means
        // SetRingtoneService is never started.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        host.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_DENIED });
        host.settle();
        for(Intent intent : host.delivered) assertNotEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void playbackAndTrackInfoSurviveARotation() throws Exception
    {
        row(1).performClick();
        host.settle();
        host.chooseFromContextMenu(activity, 2, R.string.audio_context_menu_track_info);
        // A launch's autoplay request is taken once: the recreated screen keeps the track playing.
        activity.getIntent().putExtra("AutoPlayTrack", 0);
        // Switching to landscape and recreating rebuilds the activity, whose list, playing title
        // and controls must come back.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        host.settle();
        activity = controller.get();
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[1], text(R.id.track_title));
        assertShowing(R.id.pause, R.id.play);
        // The track-info dialog for row 2 is still showing after recreation, with the track's
        // TITLE tag, or track_has_no_title when the file has none.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String title = tags(2).get("TITLE");
        assertEquals(title != null ? title : activity.getString(R.string.track_has_no_title), ((TextView)info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aStopUnbindsADisconnectedServiceAndTheNextStartBindsAgain()
    {
        // Simulates the connection to AudioService being lost; stopping must still unbind it,
        // leaving no bound connections.
        shadowOf(host.app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(activity, AudioService.class));
        controller.pause().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        controller.restart().resume();
        host.settle();
        // Restarting binds exactly one new connection.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void aPlaylistLoadedInAnotherOrderKeepsThePlayingTrackCurrent() throws Exception
    {
        row(0).performClick();
        host.settle();
        Playlist playing = host.audioService().getPlaylist();
        String[][] tracks = new String[4][];
        String[] kinds = { "files", "titles", "descriptions", "types" };
        for(int k = 0; k < 4; k++)
        {
            tracks[k] = activity.getResources().getStringArray(resource("array", screen + "_track_" + kinds[k]));
            // All four arrays are reversed alike, so each file stays paired with its title,
            // description and type.
            Collections.reverse(Arrays.asList(tracks[k]));
        }
        Playlist.PlaylistBuilder reversed = new Playlist.PlaylistBuilder(playing.id, playing.title);
        reversed.path = playing.folder;
        // The reversed playlist has the playing one's id, title and folder, so it is the same
        // playlist in another order.
        setManagersPlaylist(reversed.addTracks(tracks[0], tracks[1], tracks[2], tracks[3]).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(AppHost.PKG + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
        // After the broadcast the current item is still titles[0], now at the last index, so the
        // current track follows the track and not its position.
        assertEquals(titles[0], host.audioService().getPlaylist().getCurrentItem().title);
    }

    @Test
    public void aScreenRecreatedWhileItsManagerLoadsShowsItsPlaylistAndEndsATrackInfoLookup() throws Exception
    {
        // The manager holds the screen's playlist and, as its preferences say, is loading it again.
        setManagersPlaylist(host.audioService().getPlaylist());
        // A LOADING status in the manager's preferences file means the recreated screen finds a
        // load in progress.
        activity.getSharedPreferences(AppHost.PKG + screen + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        host.settle();
        activity = controller.get();
        // Even so, the recreated screen lists every track from the playlist the manager holds.
        assertEquals(titles.length, list().getAdapter().getItemCount());

        // Recreated while a track-info lookup runs, with no playlist yet: the lookup still ends.
        // Android shows the saved progress dialog again (Robolectric's dialogs are not saved).
        setManagersPlaylist(null);
        host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        // Dialog 3 is shown again as Android would restore it; after settling it must be gone, so
        // the lookup's end dismisses it on the new activity.
        activity.showDialog(3);
        host.settle();
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /** What the screen's playlist manager holds, as after its LOAD or EXPAND. */
    private void setManagersPlaylist(Playlist playlist) throws Exception
    {
        // Calls the static setCurrentPlaylist on the class named <screen>_PlaylistManager; passing
        // null leaves the manager with no playlist.
        Class.forName(AppHost.PKG + screen + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private void writeSettings(int mode)
    {
        // Sets the WRITE_SETTINGS app-op for this app's uid, which decides whether the screen must
        // send the user to the system settings screen.
        shadowOf((AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /** The tags of the screen's track at index, read from its file. */
    private Map<String, String> tags(int index) throws java.io.IOException
    {
        String file = activity.getResources().getStringArray(resource("array", screen + "_track_files"))[index];
        // Searches the asset listing for a path under the screen's folder ending in the track's
        // file name, and fails with AssertionError when none matches.
        for(String path : activity.getAssets().list(""))
            if(path.startsWith(screen + "/") && path.endsWith("/" + file)) return AppHost.readOgg(activity.getAssets().open(path));
        throw new AssertionError("no asset " + file);
    }

    private static void assertTag(View info, int id, String tag)
    {
        TextView view = (TextView)info.findViewById(id);
        // A missing or empty tag must hide its line; any other tag must be shown with exactly that
        // text.
        if(tag == null || tag.isEmpty()) assertEquals(View.GONE, view.getVisibility());
        else
        {
            assertEquals(View.VISIBLE, view.getVisibility());
            assertEquals(tag, view.getText().toString());
        }
    }

    private void click(int id)
    {
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(activity.findViewById(id).performClick());
        host.settle();
    }

    private void assertShowing(int shown, int hidden)
    {
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private RecyclerView list()
    {
        return (RecyclerView)activity.findViewById(R.id.recycler);
    }

    private View row(int index)
    {
        // Returns null for positions that are not laid out.
        return list().getLayoutManager().findViewByPosition(index);
    }

    private int resource(String type, String name)
    {
        // Returns 0 when no such resource exists.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
