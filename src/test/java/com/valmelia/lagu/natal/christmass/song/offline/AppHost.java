package com.valmelia.lagu.natal.christmass.song.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric as the app's host, as Android would be: it opens a screen from its launcher entry,
 * runs each service the app starts (and AudioService, which the screens bind) and gives the media
 * stand-ins the bundled tracks' duration and tags, read from the files themselves.
 */
final class AppHost
{
    static final String PKG = "com.valmelia.lagu.natal.christmass.song.offline.";

    /** The app's screens, by class name. */
    static final String[] SCREENS = {
        "Audio448656",
        "Audio448658",
        "Audio448692",
        "Audio448698",
        "Audio448700",
    };

    final Application app = RuntimeEnvironment.getApplication();
    /** Every intent the host delivered to a service, in order. */
    final List<Intent> delivered = new ArrayList<Intent>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<Class<?>, Integer>();
    private int startId;

    AppHost() throws IOException
    {
        // The players open the bundled tracks by file descriptor: an asset is known by its offset
        // in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        addTracks("");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService().onBind(new Intent()));
    }

    AudioService audioService()
    {
        return (AudioService)service(AudioService.class);
    }

    /** Opens a screen as the launcher does, and lets it settle. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(String screen) throws ClassNotFoundException
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for(ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0))
        {
            if(!entry.activityInfo.name.equals(PKG + screen)) continue;
            Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityController<T> controller = Robolectric.buildActivity((Class<T>)Class.forName(entry.activityInfo.name), intent).setup();
            settle();
            return controller;
        }
        throw new AssertionError(screen + " has no launcher entry");
    }

    /**
     * Runs what is due on the main thread and delivers started services' intents, until nothing
     * has happened for a while (worker threads of the services and tasks included).
     */
    void settle()
    {
        for(int round = 0, quiet = 0; quiet < 8; round++)
        {
            if(round == 3000) throw new AssertionError("the app does not settle");
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if(started != null) deliver(started);
            if(busy || started != null) quiet = 0;
            else
            {
                quiet = working() ? 0 : quiet + 1;
                try { Thread.sleep(10); } catch(InterruptedException e) { throw new AssertionError(e); }
            }
        }
    }

    /** Long-presses a screen's row and picks an entry of its context menu, as a user does. */
    void chooseFromContextMenu(Activity screen, int index, int entry)
    {
        pickFromContextMenu(screen, index, entry);
        settle();
    }

    /** The same pick, leaving what it starts running. */
    void pickFromContextMenu(Activity screen, int index, int entry)
    {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index).performLongClick();
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for(int i = 0; i < entries.getAdapter().getCount(); i++)
        {
            if(!entries.getAdapter().getItem(i).toString().equals(screen.getString(entry))) continue;
            shadowOf(menu).clickOnItem(i);
            return;
        }
        throw new AssertionError("no context menu entry " + screen.getString(entry));
    }

    /** Ends the services, as Android does once their screens are gone. */
    void close()
    {
        for(ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    /** An IntentService has not yet finished the last intent it was given. */
    private boolean working()
    {
        for(Map.Entry<Class<?>, Integer> last : lastStartIds.entrySet())
            if(shadowOf(services.get(last.getKey()).get()).getStopSelfId() != last.getValue()) return true;
        return false;
    }

    private void deliver(Intent intent)
    {
        delivered.add(intent);
        service(classOf(intent));
        services.get(classOf(intent)).withIntent(intent).startCommand(0, ++startId);
        if(services.get(classOf(intent)).get() instanceof IntentService) lastStartIds.put(classOf(intent), startId);
    }

    private static Class<?> classOf(Intent intent)
    {
        try { return Class.forName(intent.getComponent().getClassName()); }
        catch(ClassNotFoundException e) { throw new AssertionError(e); }
    }

    @SuppressWarnings("unchecked")
    private Service service(Class<?> cls)
    {
        if(!services.containsKey(cls)) services.put(cls, Robolectric.buildService((Class<? extends Service>)cls).create());
        return services.get(cls).get();
    }

    /** Each bundled .ogg track: its duration for ShadowMediaPlayer, its tags for the retriever. */
    private void addTracks(String dir) throws IOException
    {
        AssetManager assets = app.getAssets();
        for(String name : assets.list(dir))
        {
            String path = dir.isEmpty() || name.startsWith(dir + "/") ? name : dir + "/" + name;
            if(path.endsWith(".ogg")) addTrack(assets, path);
            else if(!path.contains(".")) addTracks(path);
        }
    }

    private static void addTrack(AssetManager assets, String path) throws IOException
    {
        AssetFileDescriptor fd = assets.openFd(path);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        Map<String, String> tags = readOgg(assets.open(path));
        int duration = Integer.parseInt(tags.get("DURATION"));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, tags.get("DURATION"));
        String[][] keys = { { "TITLE", "7" }, { "ARTIST", "2" }, { "ALBUM", "1" }, { "DATE", "8" } };
        for(String[] key : keys)
            if(tags.containsKey(key[0])) ShadowMediaMetadataRetriever.addMetadata(source, Integer.parseInt(key[1]), tags.get(key[0]));
    }

    /** An Ogg Vorbis file's comments (upper-case keys) and its DURATION in ms. */
    static Map<String, String> readOgg(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for(int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        byte[] data = out.toByteArray();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, String> tags = new HashMap<String, String>();
        int rate = b.getInt(find(data, "\u0001vorbis", 0) + 12);
        int p = find(data, "\u0003vorbis", 0) + 7;
        p += 4 + b.getInt(p);
        for(int i = 0, count = b.getInt(p); i < count; i++)
        {
            p += 4;
            String comment = new String(data, p + 4, b.getInt(p), StandardCharsets.UTF_8);
            p += b.getInt(p);
            int eq = comment.indexOf('=');
            tags.put(comment.substring(0, eq).toUpperCase(), comment.substring(eq + 1));
        }
        int last = -1;
        for(int i = find(data, "OggS", 0); i >= 0; i = find(data, "OggS", i + 4)) last = i;
        tags.put("DURATION", String.valueOf(b.getLong(last + 6) * 1000 / rate));
        return tags;
    }

    private static int find(byte[] data, String what, int from)
    {
        byte[] w = what.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for(int i = from; i <= data.length - w.length; i++)
        {
            for(int j = 0; j < w.length; j++) if(data[i + j] != w[j]) continue outer;
            return i;
        }
        return -1;
    }
}
