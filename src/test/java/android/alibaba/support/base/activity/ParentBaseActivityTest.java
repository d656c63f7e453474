/*
 * Checks that a minimal ParentBaseActivity subclass goes through create, start and resume, reports
 * its page name, and shows the data-empty view with the given text. It then drives the activity
 * through pause, stop and destroy.
 */
package android.alibaba.support.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.alibaba.support.analytics.PageTrackInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Screens built on ParentBaseActivity start, show their content and their empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentBaseActivityTest {

    /**
     * The theme is set before super.onCreate, so anything the base class builds there uses
     * AppTheme; the plain TextView is set as content afterwards.
     */
    public static class SampleActivity extends ParentBaseActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            TextView content = new TextView(this);
            content.setText("content");
            setContentView(content);
        }

        @Override
        public PageTrackInfo getPageInfo() {
            return new PageTrackInfo("Sample");
        }
    }

    @Test
    public void subclassStartsAndResumes() {
        // SourcingBase gets the application context before the activity is built.
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class).setup();
        SampleActivity activity = controller.get();

        assertTrue(!activity.isFinishing());
        assertEquals("Sample", activity.getPageInfo().getPageName());
        assertNotNull(activity.findViewById(android.R.id.content));

        // Only the last text argument is checked: the empty label shows "Try again later", not
        // "Nothing here".
        activity.displayDataEmpty(null, R.drawable.ic_no_item, "Nothing here", "Try again later");
        TextView label = activity.findViewById(R.id.id_label_data_empty);
        assertEquals("Try again later", label.getText().toString());
        // Running the rest of the lifecycle makes the test fail if teardown throws.
        controller.pause().stop().destroy();
    }
}
