/*
 * Shows the Play in-app review prompt until one review flow has completed. A call requests
 * ReviewInfo, launches the review flow when that request succeeds, and when the flow finishes
 * notifies the callback, sets the "review_already_shown" preference and sends a "ReviewShow"
 * event. That preference is the only state shared across calls: it is read at the start and
 * written at the end.
 */
package unnamed

import android.alibaba.member.base.MemberInterface
import android.alibaba.track.base.MonitorTrackInterface
import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlin.jvm.JvmStatic

object InAppReviewHelper {
    @JvmStatic
    fun requestReview(activity: Activity, callback: MemberInterface.ReviewCompleteCallback?) {
        // Once the flag is set, this returns without invoking the callback.
        if (PreferenceHelper.getBoolean2(activity, "review_already_shown", false)) return

        val reviewManager = ReviewManagerFactory.create(activity)
        val request = reviewManager.requestReviewFlow()

        request.addOnCompleteListener { result ->
            launchReview(reviewManager, activity, callback, result)
        }
    }

    private fun launchReview(
        reviewManager: ReviewManager,
        activity: Activity,
        callback: MemberInterface.ReviewCompleteCallback?,
        result: Task<ReviewInfo>
    ) {
        // When the request fails, nothing runs: the callback is not invoked and the flag stays
        // false, so a later call tries again.
        if (result.isSuccessful) {
            val flow = reviewManager.launchReviewFlow(activity, result.result)
            flow.addOnCompleteListener { task ->
                onReviewFlowComplete(callback, activity, task)
            }
        }
    }

    private fun onReviewFlowComplete(
        callback: MemberInterface.ReviewCompleteCallback?,
        activity: Activity,
        task: Task<*>
    ) {
        // The task's outcome is never inspected, so these steps run whenever the launched flow
        // finishes.
        callback?.onReviewComplete()
        // The review prompt is only ever shown once
        PreferenceHelper.putBoolean(activity, "review_already_shown", true)
        MonitorTrackInterface.getInstance().sendCustomEvent("ReviewShow", null)
    }
}
