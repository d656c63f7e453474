package android.alibaba.support.accs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.android.sourcingbase.SourcingBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J101: the signed-in user is bound to push as an alias and unbound on sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccsUserManagerTest {

    private Context context;

    @Before
    public void setUp() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        context = RuntimeEnvironment.getApplication();
        AccsUserManager.clearBoundUserIds();
        AccsUserManager.clearPendingUserIds();
    }

    @Test
    public void aliasIsBoundOnceAndDroppedWhenAllAreUnbound() {
        AccsUserManager.bindAgooAlias(context, "aliId-7");
        AccsUserManager.bindAgooAlias(context, "aliId-7");

        assertTrue(AccsUserManager.getBoundUserIds().contains("aliId-7"));
        assertEquals(1, AccsUserManager.getBoundUserIds().size());

        AccsUserManager.unbindAllAgooAliases(context);

        assertFalse(AccsUserManager.getBoundUserIds().contains("aliId-7"));
    }

    @Test
    public void emptyUserIsNeitherPendingNorBound() {
        AccsUserManager.bindAgooAlias(context, "");

        assertTrue(AccsUserManager.getBoundUserIds().isEmpty());
        assertTrue(AccsUserManager.pendingUserIds.isEmpty());
    }
}
