/*
 * Runs every screen named in AppHost.SCREENS through a Robolectric activity lifecycle, one fresh
 * AppHost per screen. For each screen it prints the title, every list row and the player controls,
 * then draws the window into a PNG under target/screens. Native graphics mode is what lets the
 * draw give real pixels. Each screen is paused, stopped, destroyed and its host closed before the
 * next one starts, so no state carries over.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host (README: mvn -B test -Dtest=StartApp): opens each
 * screen from its launcher entry, prints what it shows and writes its screenshot to
 * target/screens/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        File dir = new File("target/screens");
        // The result of mkdirs is ignored, since it is false both when the folder already exists
        // and when creation fails; a failure would only surface at the FileOutputStream.
        dir.mkdirs();
        for(String screen : AppHost.SCREENS)
        {
            AppHost host = new AppHost();
            ActivityController<Activity> controller = host.launch(screen);
            Activity activity = controller.get();
            System.out.println("== " + screen + ": " + activity.getTitle());
            RecyclerView rows = (RecyclerView)activity.findViewById(R.id.recycler);
            // getChildCount counts only the rows the RecyclerView has laid out and attached, not
            // every item in its adapter, so a long list prints only its visible part.
            for(int i = 0; i < rows.getChildCount(); i++)
            {
                View row = rows.getChildAt(i);
                // A row that is activated gets a "> " prefix, so the current item stands out in
                // the printout.
                System.out.println("  " + (row.isActivated() ? "> " : "  ") + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
            }
            SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
            System.out.println("  controls: \"" + text(activity.getWindow().getDecorView(), R.id.track_title) + "\" "
                + text(activity.getWindow().getDecorView(), R.id.time_current) + " / " + text(activity.getWindow().getDecorView(), R.id.time_total)
                + ", " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + " button"
                + ", seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled"));
            View decor = activity.getWindow().getDecorView();
            // Bitmap.createBitmap throws when width or height is zero, so this relies on the decor
            // view having been measured and laid out by launch.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(dir, screen + ".png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("  screenshot: " + png);
            // The lifecycle is walked down in order before host.close, so the activity is torn
            // down while its host still exists.
            controller.pause().stop().destroy();
            host.close();
        }
    }

    /**
     * Looks the view up under the given parent and casts it to TextView; String.valueOf turns null
     * text into "null", while a missing id or a view that is not a TextView throws.
     */
    private static String text(View parent, int id)
    {
        return String.valueOf(((TextView)parent.findViewById(id)).getText());
    }
}
