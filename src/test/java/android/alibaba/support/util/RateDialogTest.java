/*
 * Shows RateDialog in a FragmentActivity and taps each of its buttons. setUp clears the flag
 * RatePrompt stores, so the check that "rate now" sets it cannot pass because of a value left over
 * from an earlier test. It then idles the main looper so the dialog's view exists. Robolectric's
 * package manager has no store app, so "rate now" ends in the no-market toast. Both buttons are
 * expected to dismiss the dialog.
 */
package android.alibaba.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.feedback.Feedback;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.RatePrompt;

/**
 * J091: the rating prompt; "rate now" goes to the store (a toast when no store app exists) and
 * "feedback" opens the feedback form; either way the prompt counts as shown.
 */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    private FragmentActivity activity;
    private RateDialog dialog;

    @Before
    public void setUp() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An AppCompat theme is set before showing, because AppCompat widgets in the dialog's
        // layout need one.
        activity.setTheme(R.style.Theme_AppCompat_Light);
        RatePrompt.setDisplayed(activity, false);
        dialog = new RateDialog();
        dialog.show(activity.getSupportFragmentManager(), "rate");
        // show commits the fragment transaction asynchronously; idling runs it so that getView
        // returns the inflated layout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsItsHeadingAndQuestion() {
        assertEquals(activity.getString(R.string.core_rate_title),
                ((android.widget.TextView) dialog.getView().findViewById(R.id.tv_rate_title)).getText().toString());
        assertEquals(activity.getString(R.string.core_rate_question),
                ((android.widget.TextView) dialog.getView().findViewById(R.id.tv_rate_question)).getText().toString());
    }

    @Test
    public void rateNowWithoutAStoreAppShowsTheToastAndMarksThePromptShown() {
        dialog.getView().findViewById(R.id.btn_rate_now).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // ShadowToast reports only the latest toast's text, so this checks the last message shown.
        assertEquals(activity.getString(R.string.setting_rate_app_no_market), ShadowToast.getTextOfLatestToast());
        assertTrue(RatePrompt.loadDisplayed(activity));
        // isAdded being false means the click dismissed the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void feedbackOpensTheRateSceneAndCloses() {
        dialog.getView().findViewById(R.id.btn_feedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The feedback form is expected to have been opened for the scene named "rate".
        assertTrue(Feedback.getInstance().getOpenedScenes().contains("rate"));
        assertFalse(dialog.isAdded());
    }
}
