/*
 * Checks that DetachingRecyclerView keeps its adapter while it sits in an activity's content view
 * and has none once it is removed from that parent.
 */
package net.mivorio.dev734430.app824050;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenItLeavesTheWindow() {
        // setup() takes the activity through to resumed, so its content view is attached to a
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // Adding the view to the attached layout attaches it to the window; the adapter is still
        // set.
        content.addView(recycler);
        assertNotNull(recycler.getAdapter());

        // Removing the view detaches it from the window, and afterwards getAdapter returns null.
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
