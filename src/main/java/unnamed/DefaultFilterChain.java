/*
 * Assembles the default filter chain in the constructor by registering one fixed sequence of
 * filters on the before stage and another on the after stage.
 */
package unnamed;

import mtopsdk.mtop.protocol.builder.impl.InnerProtocolParamBuilderImpl;
import mtopsdk.mtop.protocol.converter.impl.InnerNetworkConverter;

public class DefaultFilterChain extends FilterChain {
    public DefaultFilterChain() {
        // These six are kept in locals because each single instance is added to both stages,
        // taking part in the before and the after pass; the rest are created inline for one stage.
        InvokeFilter invokeFilter = new InvokeFilter();
        RemoteFilter remoteFilter = new RemoteFilter();
        ApiTypeFilter API_TYPE_FILTER = new ApiTypeFilter();
        LoginFilter loginFilter = new LoginFilter();
        AntiAttackBeforeFilter antiAttackBeforeFilter = new AntiAttackBeforeFilter();
        AntiAttackAfterFilter antiAttackAfterFilter = new AntiAttackAfterFilter();
        addBefore(new RequestCheckFilter());
        addBefore(antiAttackBeforeFilter);
        addBefore(antiAttackAfterFilter);
        addBefore(invokeFilter);
        addBefore(loginFilter);
        addBefore(new FilterNameRef(new InnerProtocolParamBuilderImpl()));
        addBefore(new NetworkConverterFilter(new InnerNetworkConverter()));
        addBefore(API_TYPE_FILTER);
        addBefore(remoteFilter);
        addBefore(new DispatchBeforeFilter());
        // The after sequence is not the reverse of the before one, so each list's order has to be
        // read on its own.
        addAfter(loginFilter);
        addAfter(new ResponseAfterFilter());
        addAfter(invokeFilter);
        addAfter(remoteFilter);
        addAfter(new ResultAfterFilter());
        addAfter(new StatusAfterFilter());
        addAfter(antiAttackBeforeFilter);
        addAfter(antiAttackAfterFilter);
        addAfter(new SignDegradedErrorAfterFilter());
        addAfter(new ErrorAfterFilter());
        addAfter(new DispatchAfterFilter());
        addAfter(API_TYPE_FILTER);
    }

}
