package com.ellavo.mp3suaratokek;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /** A 200x100 drawable and 10px padding on each side in a view with the given attributes. */
  private static AspectRatioImageView view(String adjust, String ancestor, String widthRatio, String heightRatio) {
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, adjust)
            .addAttribute(R.attr.aspectAncestor, ancestor)
            .addAttribute(R.attr.aspectWidthRatio, widthRatio)
            .addAttribute(R.attr.aspectHeightRatio, heightRatio).build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    view.setPadding(10, 10, 10, 10);
    return view;
  }

  private static String measured(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
    view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void sizesFromTheDrawableRatio() {
    // height from the 400 content width: 200 + padding; the width spec stands
    assertEquals("420x220", measured(view("width", "@id/recycler", "1", "1"),
        420, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
    // width from the 300 content height: 600 + padding, past the spec
    assertEquals("620x320", measured(view("height", "@id/recycler", "1", "1"),
        400, MeasureSpec.AT_MOST, 320, MeasureSpec.EXACTLY));
    // both: fits a 300x300 box at the smaller scale, 1.5
    assertEquals("320x170", measured(view("width|height", "@id/recycler", "1", "1"),
        320, MeasureSpec.AT_MOST, 320, MeasureSpec.AT_MOST));
  }

  @Test
  public void isBoundedByTheNamedAncestorAndItsRatios() {
    AspectRatioImageView view = view("width|height", "@id/music_controls", "0.5", "0.1");
    FrameLayout named = new FrameLayout(RuntimeEnvironment.getApplication());
    named.setId(R.id.music_controls);
    named.setLayoutParams(new LayoutParams(400, LayoutParams.MATCH_PARENT));
    FrameLayout nearer = new FrameLayout(RuntimeEnvironment.getApplication());
    nearer.setId(R.id.recycler);
    named.addView(nearer);
    nearer.addView(view);
    named.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
    // box: 400 (layout width) * 0.5 - 20 = 180 by 800 (measured height) * 0.1 - 20 = 60; scale 0.6
    assertEquals("140x80", measured(view, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST));
    // ratios of 1 leave the ancestor out: the 980x980 box gives scale 4.9
    assertEquals("1000x510", measured(view("width|height", "@id/music_controls", "1", "1"),
        1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST));
    // in a window with no such ancestor the climb ends at the root and the spec size stands
    AspectRatioImageView shown = view("width|height", "@id/music_controls", "0.5", "0.1");
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
    assertEquals("1000x510", measured(shown, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST));
  }
}
