/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 2:1 shape. Each case builds the
 * view from attributes: which side to adjust and, optionally, an ancestor id with width and height
 * ratios. It then measures the view with exact specs and compares the measured size. The second
 * test adds the cap from an ancestor, including an id that no ancestor of the view has.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A bare activity supplies the context and resources; JUnit builds a new one for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * adjust goes in as the attribute's raw string, and with a parentId both ratios get the same
     * value.
     */
    private AspectRatioImageView view(String adjust, String parentId, String ratio) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        if (parentId != null) {
            b.addAttribute(R.attr.parentId, parentId)
                    .addAttribute(R.attr.widthRatio, ratio)
                    .addAttribute(R.attr.heightRatio, ratio);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
        // A 100x50 drawable: its aspect ratio is 2:1.
        v.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return v;
    }

    /**
     * An EXACTLY spec, so each size the tests check differs from these values only through the
     * view's own rule.
     */
    private static int exactly(int px) {
        return MeasureSpec.makeMeasureSpec(px, MeasureSpec.EXACTLY);
    }

    @Test
    public void sizeFollowsTheDrawablesAspectRatio() {
        // "3" with 300x200 gives 300 wide and 150 high at 2:1, within the allowed 200.
        AspectRatioImageView both = view("3", null, null);
        both.measure(exactly(300), exactly(200));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // "1" keeps the width and derives the height: 200 / 2 = 100, ignoring the 500.
        AspectRatioImageView width = view("1", null, null);
        width.measure(exactly(200), exactly(500));
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());

        // "2" keeps the height and derives the width: 40 * 2 = 80, ignoring the 500.
        AspectRatioImageView height = view("2", null, null);
        height.measure(exactly(500), exactly(40));
        assertEquals(80, height.getMeasuredWidth());
        assertEquals(40, height.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The id the views look for; the 200x400 size comes from layout params, not from
        // measuring.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        AspectRatioImageView v = view("3", "@android:id/content", "0.5");
        ancestor.addView(v);
        v.measure(exactly(300), exactly(300));
        // Capped at half the ancestor: 100 wide, so 50 high.
        assertEquals(100, v.getMeasuredWidth());
        assertEquals(50, v.getMeasuredHeight());

        // One side adjusted: the capped side is kept and the other follows it.
        AspectRatioImageView width = view("1", "@android:id/content", "0.5");
        ancestor.addView(width);
        // With 0.5 the caps are 100 wide and 200 high; the width is capped to 100 and the height
        // follows at 50.
        width.measure(exactly(300), exactly(300));
        assertEquals(100, width.getMeasuredWidth());
        assertEquals(50, width.getMeasuredHeight());
        // With 0.1 the caps are 20 wide and 40 high; adjusting the height keeps 40 and lets the
        // width follow to 80, over the width cap.
        AspectRatioImageView height = view("2", "@android:id/content", "0.1");
        ancestor.addView(height);
        height.measure(exactly(300), exactly(300));
        assertEquals(80, height.getMeasuredWidth());
        assertEquals(40, height.getMeasuredHeight());

        // An ancestor that the window does not hold: no cap.
        AspectRatioImageView elsewhere = view("3", "@android:id/list", "0.5");
        // Under the window's content view there is no ancestor with the list id, so only the 2:1
        // rule applies.
        activity.setContentView(elsewhere);
        elsewhere.measure(exactly(300), exactly(200));
        assertEquals(300, elsewhere.getMeasuredWidth());
        assertEquals(150, elsewhere.getMeasuredHeight());
    }
}
