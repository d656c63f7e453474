/*
 * When cancelled, it hands child.E the value of child.r(job), whatever cause is passed in.
 */
package unnamed

@PublishedApi
internal class ChildCancelHandler(@JvmField val child: kotlinx.coroutines.c<*>) : AbstractSpreadBase() {
    override fun onCancel(cause: Throwable?) {
        child.E(child.r(job))
    }
}
