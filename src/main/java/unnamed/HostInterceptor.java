package unnamed;

import anetwork.channel.interceptor.Interceptor;

import java.util.concurrent.Future;

/**
 * The first request interceptor: made with the mtop host of the current environment, it hands every
 * request on unchanged (the host is kept for the interceptors after it).
 */
public class HostInterceptor implements Interceptor {
    public final String host;

    public HostInterceptor(String host) {
        this.host = host;
    }

    @Override
    public Future intercept(Chain chain) {
        return chain.proceed(chain.request(), chain.callback());
    }
}
