/*
 * Measures an AspectRatioImageView that holds a 200 by 100 drawable under AT_MOST limits, and
 * checks the measured size for each adjust value and for a parentId that no ancestor carries. Each
 * test builds the attributes, optionally places the view in a started activity, and then reads the
 * measured width or height.
 */
package com.mivorio.dev452380.app471218;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView measure(String adjust, int width, int height) {
        return measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust), null, width, height);
    }

    private AspectRatioImageView measure(Robolectric.AttributeSetBuilder attributes, Activity window, int width, int height) {
        AttributeSet attrs = attributes.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // Only the parentId case needs a real view hierarchy, so the view goes into a frame that
        // becomes the activity's content.
        if (window != null) {
            FrameLayout frame = new FrameLayout(window);
            frame.addView(view);
            window.setContentView(frame);
        }
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        // Matching the target density to the bitmap's keeps the drawable's intrinsic size at 200
        // by 100 pixels, a 2:1 ratio, on any test density.
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        // AT_MOST lets the view pick any size up to the bounds, so the results show what the view
        // itself chooses.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void bothAxesScaleTheDrawableToFit() {
        // With 400 by 400 bounds and a 2:1 drawable, the width fills 400 and the height follows as
        // 400 / 2 = 200.
        AspectRatioImageView view = measure("3", 400, 400);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void widthAdjustmentSetsTheHeightFromTheRatio() {
        // A width of 300 gives a height of 300 / 2 = 150; the loose 1000 height bound does not
        // stretch it.
        AspectRatioImageView view = measure("1", 300, 1000);
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightAdjustmentSetsTheWidthFromTheRatio() {
        // A height of 150 gives a width of 150 * 2 = 300.
        AspectRatioImageView view = measure("2", 1000, 150);
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void aParentIdNoAncestorCarriesLeavesTheSizeUnlimited() {
        Activity window = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "3")
                .addAttribute(R.attr.parentId, "@id/album_text").addAttribute(R.attr.widthRatio, "0.5"), window, 400, 400);
        // No ancestor has the album_text id, so only the 400 bound limits the width.
        assertEquals(400, view.getMeasuredWidth());
    }
}
