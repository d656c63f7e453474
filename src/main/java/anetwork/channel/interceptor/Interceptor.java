// Stand-in for ANet's request interceptor (anetwork.channel.interceptor.Interceptor); kept next to
// its Callback (see there). A chain hands the request on, with the callback its answer goes to.
package anetwork.channel.interceptor;

import anet.channel.request.Request;

import java.util.concurrent.Future;

public interface Interceptor {

    interface Chain {
        Request request();

        Callback callback();

        Future proceed(Request request, Callback callback);
    }

    Future intercept(Chain chain);
}
