/*
 * Hands out view containers, reusing a pooled one when there is one and otherwise building a new
 * Container from the page's Android context.
 */
package unnamed;

import com.tmall.wireless.vaf.virtualview.container.Container;
import com.tmall.wireless.vaf.virtualview.core.IContainer;

public class ContainerPool extends AbstractContainerPool {
    public ContainerPool() {
    }

    @Override
    public IContainer createContainer(PageContext pageContext) {
        // Takes from the front of the list, and a reused container ignores the given pageContext.
        return pool.size() > 0 ? pool.remove(0) : new Container(pageContext.getContext());
    }
}
