package net.mivorio.dev734430.app824050;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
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
     * A real activity, so views can get a window with a root for the ancestor walk.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given attributes, showing a 200x100 drawable. */
    private AspectRatioImageView view(String mode, String widthRatio, String parentId) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, parentId);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 2:1 drawable: a fitted height is half the width.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // Both specs are EXACTLY, so the expected sizes prove the view overrides them.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresToTheDrawableRatio() {
        // flag 1: the height follows the width
        int[] size = measure(view("1", null, null), 300, 1000);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
        // flag 2: the width follows the height
        size = measure(view("2", null, null), 1000, 50);
        assertEquals(100, size[0]);
        assertEquals(50, size[1]);
        // both flags: fitted inside both bounds
        size = measure(view("3", null, null), 400, 400);
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);

        // both flags under the limit of half the width of the ancestor with the given id
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        // 240 * 0.5 = 120 wide, so 60 high.
        parent.setLayoutParams(new ViewGroup.LayoutParams(240, 600));
        AspectRatioImageView limited = view("3", "0.5", "@android:id/content");
        parent.addView(limited);
        size = measure(limited, 400, 400);
        assertEquals(120, size[0]);
        assertEquals(60, size[1]);
        // no ancestor has the id: the walk stops at the window's root and the size stays unlimited
        AspectRatioImageView unmatched = view("3", "0.5", "@android:id/button1");
        // setContentView puts the view under the window's android.R.id.content frame, which is why
        // a different id is needed to match nothing.
        activity.setContentView(unmatched);
        size = measure(unmatched, 400, 400);
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);
    }
}
