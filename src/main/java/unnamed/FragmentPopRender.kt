/*
 * Hosts a Fragment inside a newly created FrameLayout to render pop content. onCreateView requires
 * a FragmentActivity context, hands the container to the callback, then puts either the injected
 * fragment or one built from params.className into it. onViewDetached removes that fragment
 * through the activity saved at create time.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.fastjson.JSONObject
import com.taobao.android.abilitykit.ability.pop.render.IAKPopRender
import com.taobao.android.abilitykit.ability.pop.render.IAKPopRenderCallback

/**
 * 在生成的容器中承载 Fragment 来渲染 Pop 内容。
 */
class FragmentPopRender<P : PopParams, CONTEXT : PageViewHolder>(
    private val fragment: Fragment?
) : IAKPopRender<P, CONTEXT> {

    private var renderedFragment: Fragment? = null
    var activity: FragmentActivity? = null
    var container: ViewGroup? = null

    override fun onCreateView(
        abilityRuntimeContext: CONTEXT,
        params: P,
        viewAttachTo: View?,
        callback: IAKPopRenderCallback
    ) {
        val ctx = abilityRuntimeContext.context
        if (ctx !is FragmentActivity) {
            callback.onRenderFailed(
                AbilityError(10015, "Not FragmentActivity"), null)
            return
        }
        val cvId = View.generateViewId()
        val cv = FrameLayout(ctx)
        cv.id = cvId
        container = cv
        // Success is reported before the transaction runs, so a later exception still calls
        // onRenderFailed after the container was already handed out.
        callback.onRenderSuccess(cv)
        try {
            val fm = ctx.supportFragmentManager
            val tran = fm.beginTransaction()
            // Reflective creation needs a public no-arg constructor; any failure here, including a
            // failed cast, goes to the catch below.
            val target = fragment ?: Class.forName(params.className).newInstance() as Fragment
            renderedFragment = target
            target.arguments = BundleUtils.merge(target.arguments, params.arguments)
            tran.replace(cvId, target, "StdPopFragment").commitAllowingStateLoss()
            // Assigned only after the commit call; if an earlier step throws, it keeps its old
            // value, and a null value makes onViewDetached return without removing anything.
            activity = ctx
        } catch (t: Throwable) {
            callback.onRenderFailed(
                AbilityError(10000, "FragmentPop exp:${t.message}"), null)
        }
    }

    override fun canContentViewScrollVertically(contentView: View, direction: Int) = false

    override fun onSizeChanged(width: Int, height: Int) {
        container?.requestLayout()
    }

    override fun onViewDetached(contentView: View?) {
        val ab = activity ?: return
        renderedFragment?.let {
            ab.supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        activity = null
    }

    override fun onBlockClose(params: JSONObject?) {}
}
