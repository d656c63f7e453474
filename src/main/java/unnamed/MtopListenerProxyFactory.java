/*
 * Wraps an MtopListener in a dynamic proxy whose interface set depends on the listener's type and
 * on the business's cache setting. Every call on the proxy goes to an MtopInvocationHandler that
 * holds both objects.
 */
package unnamed;

import com.taobao.tao.remotebusiness.IRemoteCacheListener;
import com.taobao.tao.remotebusiness.IRemoteProcessListener;
import com.taobao.tao.remotebusiness.MtopBusiness;
import com.taobao.tao.stream.IMtopStreamListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopListener;

public class MtopListenerProxyFactory {

    public static MtopListener createListenerProxy(MtopBusiness mtopBusiness, MtopListener mtopListener) {
        List<Class<?>> classList = new ArrayList<>();
        if ((mtopListener instanceof IRemoteProcessListener)) {
            classList.add(MtopCallback.MtopProgressListener.class);
            classList.add(MtopCallback.MtopHeaderListener.class);
        }
        // The cache interface is added for a cache-aware listener, or whenever mtopProp.useCache
        // is set, even if the listener is not an IRemoteCacheListener.
        if ((mtopListener instanceof IRemoteCacheListener) || (mtopBusiness.mtopProp.useCache)) {
            classList.add(MtopCallback.MtopCacheListener.class);
        }
        // Exactly one of the stream or finish interfaces is always added, so the interface list is
        // never empty.
        if ((mtopListener instanceof IMtopStreamListener)) {
            classList.add(MtopCallback.MtopStreamListener.class);
        } else {
            classList.add(MtopCallback.MtopFinishListener.class);
        }
        Class[] interfaces = classList.toArray(new Class[classList.size()]);
        return (MtopListener) Proxy.newProxyInstance(MtopListener.class.getClassLoader(), interfaces, new MtopInvocationHandler(mtopBusiness, mtopListener));
    }
}
