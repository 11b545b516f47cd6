/*
 * Checks AspectRatioImageView sizing with a 200x100 (2:1) drawable under AT_MOST measure specs. It
 * covers width lock, height lock, both sides locked, and a cap taken from an ancestor found by id.
 * Each test builds a fresh view through measure() and compares the measured sizes.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int PARENT = android.R.id.content;

    /** A view over a 200x100 drawable, measured within width x height (both AT_MOST). */
    private static AspectRatioImageView measure(String lock, String parentRatio, int width, int height) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (lock != null) {
            // The lock value is passed as text, like a layout flag: "width", "height" or
            // "width|height".
            attrs.addAttribute(R.attr.aspectLock, lock);
        }
        if (parentRatio != null) {
            attrs.addAttribute(R.attr.parentId, "@android:id/content");
            // The same ratio is used for both sides, so "0.5" halves both of the parent's
            // dimensions.
            attrs.addAttribute(R.attr.widthRatio, parentRatio);
            attrs.addAttribute(R.attr.heightRatio, parentRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        Drawable drawable = new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(PARENT);
        // The parent is given 1000x800 layout params and is not measured itself.
        parent.setLayoutParams(new FrameLayout.LayoutParams(1000, 800));
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void widthLockedDerivesHeightFromWidth() {
        // Width 300 at 2:1 gives 300 * 100 / 200 = 150.
        View view = measure("width", null, 300, 900);
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightLockedDerivesWidthFromHeight() {
        // Height 120 at 2:1 gives 120 * 200 / 100 = 240.
        View view = measure("height", null, 900, 120);
        assertEquals(240, view.getMeasuredWidth());
    }

    @Test
    public void bothLockedFitsTheSmallerSide() {
        // Inside a 600x400 box, width 600 needs height 300, which fits; height 400 would need
        // width 800, which does not fit.
        View view = measure("width|height", null, 600, 400);
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapLimitsTheAvailableSize() {
        // Half of 1000x800 is 500x400, which is tighter than the 900x900 spec; 500 wide needs 250
        // high, which fits under 400.
        View view = measure("width|height", "0.5", 900, 900);
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());
    }
}
