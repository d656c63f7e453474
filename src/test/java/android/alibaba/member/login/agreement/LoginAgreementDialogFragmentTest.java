/*
 * Tests the login agreement flow: the CN manager answers with no agreement, the gateway stub
 * serves a country's agreement, and the bottom sheet enforces ticking before continuing. setUp
 * seeds three agreement rows for "KR" in the session's member stub and points the manager at the
 * mocked country; tearDown clears that static country so later tests do not see it. The sheet is
 * shown on a plain FragmentActivity, and its callback records the ticked ids only when it reports
 * success.
 */
package android.alibaba.member.login.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * J029: the login agreement of the member's country comes from the gateway (the CN build asks for
 * none); the sheet does not continue while a required term is unticked, and reports the ticked
 * ids once it is.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAgreementDialogFragmentTest {
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        session.members.addLoginAgreement("KR", "agreement_terms_of_use", "T1", true, true, false);
        session.members.addLoginAgreement("KR", "agreement_marketing", "M1", true, false, false);
        session.members.addLoginAgreement("KR", "agreement_privacy", "P1", false, false, false);
        // The country is set in lower case while the rows are stored under "KR".
        LoginAgreementManager.setMockCountry("kr");
    }

    @After
    public void tearDown() {
        LoginAgreementManager.setMockCountry(null);
        session.close();
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requiredTermMustBeTickedBeforeContinuing() throws Exception {
        // This build is the CN app: the manager asks for no agreement and answers null.
        AtomicReference<Boolean> answered = new AtomicReference<>();
        // The callback stores whether it received null, so the reference stays empty until the
        // manager answers and await can poll for that.
        LoginAgreementManager.queryAgreements(e -> answered.set(e == null));
        await(() -> answered.get() != null);
        assertEquals(Boolean.TRUE, answered.get());

        // The agreement an international build fetches: the manager's request step.
        LoginAgreementEntity entity = android.alibaba.member.sdk.biz.BizMember.getInstance().queryLoginAgreement("KR");
        assertNotNull(entity);
        // Of the three rows seeded for "KR", the entity must expose exactly two as checkbox
        // agreements.
        assertEquals(2, entity.getCheckboxAgreements().size());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicReference<List<String>> agreed = new AtomicReference<>();
        LoginAgreementDialogFragment.show(activity, entity, (ok, ids) -> agreed.set(ok ? ids : null));
        shadowOf(Looper.getMainLooper()).idle();
        LoginAgreementDialogFragment sheet = (LoginAgreementDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("LoginAgreementDialogFragment");
        View root = sheet.requireView();

        // Continuing with nothing ticked must neither invoke the callback with success nor dismiss
        // the sheet.
        root.findViewById(R.id.login_agreement_dialog_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(agreed.get());
        assertFalse(sheet.isRemoving());

        LinearLayout rows = root.findViewById(R.id.login_agreement_dialog_rows);
        // Only the first row is ticked; the callback then gets exactly ["T1"], so the unticked
        // "M1" row does not stop the sheet from continuing.
        rows.getChildAt(0).findViewById(R.id.login_agreement_row_checkbox).performClick();
        root.findViewById(R.id.login_agreement_dialog_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("T1"), agreed.get());
    }
}
