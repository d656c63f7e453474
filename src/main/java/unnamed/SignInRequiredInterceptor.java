package unnamed;

import android.alibaba.member.base.MemberInterface;
import android.nirvana.core.bus.route.Before;
import android.nirvana.core.bus.route.InvokeHandler;
import android.os.Bundle;

/**
 * Routes to pages that need a signed-in member: they open at once when someone is signed in,
 * otherwise the sign-in page opens and goes on to the page afterwards.
 */
public class SignInRequiredInterceptor implements Before {

    @Override
    public void before(InvokeHandler h, RouteRequest target) {
        MemberInterface member = MemberInterface.getInstance();
        if (member.isLoggedIn()) {
            h.invokeNext(target);
            return;
        }
        Bundle options = new Bundle();
        options.putString("_name_sign_in_target_scheme", target.getUrl());
        if (target.getParams() != null) {
            options.putBundle("_name_sign_in_target_args", target.getParams());
        }
        member.startSignIn(options);
    }
}
