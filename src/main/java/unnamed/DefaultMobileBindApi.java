/*
 * Builds and sends the three mtop POST calls for binding a mobile number: a status query, a code
 * send, and the bind. Each call starts from request(), which fixes the version and method,
 * requires login and adds the language. Each method then adds its own parameters and returns the
 * response wrapper from executeMtopRequest as it is, passing any MtopException to the caller.
 */
package unnamed;

import com.galnetra.work.mobilebind.AccioWorkMobileBindApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/** Sends the mobile-binding requests of {@link AccioWorkMobileBindApi} over mtop. */
public class DefaultMobileBindApi extends BaseApiWorker implements AccioWorkMobileBindApi {
  @Override
  public MtopResponseWrapper getBindStatus(String language) throws MtopException {
    // The status query sends only the common parameters, with no number.
    MtopRequestWrapper request = request("mtop.alibaba.accio.mobile.bind.status", language);
    return executeMtopRequest(request, MtopResponseWrapper.class);
  }

  @Override
  public MtopResponseWrapper sendCode(String countryCode, String mobile, String language, String purpose) throws MtopException {
    MtopRequestWrapper request = request("mtop.alibaba.accio.mobile.bind.sendcode", language);
    request.addRequestParameters("countryCode", countryCode);
    request.addRequestParameters("mobile", mobile);
    // For sendCode, purpose is optional: null leaves the parameter out of the request.
    if (purpose != null) {
      request.addRequestParameters("purpose", purpose);
    }
    return executeMtopRequest(request, MtopResponseWrapper.class);
  }

  @Override
  public MtopResponseWrapper bindForLogin(String countryCode, String mobile, String verifyToken, String code, String language, String purpose) throws MtopException {
    MtopRequestWrapper request = request("mtop.alibaba.accio.mobile.bind.bind", language);
    request.addRequestParameters("countryCode", countryCode);
    request.addRequestParameters("mobile", mobile);
    request.addRequestParameters("verifyToken", verifyToken);
    request.addRequestParameters("code", code);
    // Unlike in sendCode, purpose is added here without a null check.
    request.addRequestParameters("purpose", purpose);
    return executeMtopRequest(request, MtopResponseWrapper.class);
  }

  private static MtopRequestWrapper request(String apiName, String language) {
    MtopRequestWrapper request = MtopRequestWrapper.build(apiName, "1.0", "POST");
    // Every bind call is marked as needing a logged-in user, since all three go through this
    // helper.
    request.setNeedLogin(true);
    request.addRequestParameters("language", language);
    return request;
  }
}
