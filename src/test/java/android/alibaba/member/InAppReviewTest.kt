package android.alibaba.member

import android.alibaba.member.base.MemberInterface
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.PreferenceHelper

/** J091: the in-app review flow is launched once on the page and stored as shown; a second request asks nothing. */
@RunWith(RobolectricTestRunner::class)
class InAppReviewTest {

    @Test
    fun reviewFlowLaunchesOnceThenIsNotAskedAgain() {
        // PreferenceHelper keeps the prefs of an earlier test's application in a static
        PreferenceHelper.resetCache()
        val page = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var completed = 0
        MemberInterface.getInstance().requestInAppReview(page) { completed++ }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, completed)
        assertTrue(PreferenceHelper.getBoolean2(page, "review_already_shown", false))

        MemberInterface.getInstance().requestInAppReview(page) { completed++ }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, completed)
    }
}
