/*
 * Sends two onboarding requests for the agent-install flow as POST calls through the mtop layer.
 * Each method builds a request for its own API name at version 1.0 and adds its string arguments
 * as named parameters. Both requests require a logged-in user and turn off the default parameters.
 * Both return the raw response from the base worker's executor, and any MtopException reaches the
 * caller.
 */
package unnamed;

import com.galnetra.work.agentinstall.AccioWorkAgentInstallOnboardingApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class AgentInstallOnboardingWorker extends BaseApiWorker implements AccioWorkAgentInstallOnboardingApi {

  @Override
  public MtopResponseWrapper feedbackUserOnboarding(String campaignId, String action, String src,
      String deviceId, String accioId, String terminalType, String appVersion)
      throws MtopException {
    // Reports a user's onboarding action for a campaign, identified by device, account, terminal
    // type and app version.
    MtopRequestWrapper mtopRequestWrapper =
        MtopRequestWrapper.build("mtop.alibaba.intl.accio.adtrack.feedbackUserOnboarding", "1.0", "POST");
    mtopRequestWrapper.addRequestParameters("campaignId", campaignId);
    mtopRequestWrapper.addRequestParameters("action", action);
    mtopRequestWrapper.addRequestParameters("src", src);
    mtopRequestWrapper.addRequestParameters("deviceId", deviceId);
    mtopRequestWrapper.addRequestParameters("accioId", accioId);
    mtopRequestWrapper.addRequestParameters("terminalType", terminalType);
    mtopRequestWrapper.addRequestParameters("appVersion", appVersion);
    mtopRequestWrapper.setNeedLogin(true);
    // Turned off so that only the seven parameters added above make up the request body.
    mtopRequestWrapper.appendDefaultParams = false;
    return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
  }

  @Override
  public MtopResponseWrapper queryUserOnboardingActive(String src, String deviceId, String accioId,
      String locale, String terminalType, String appVersion) throws MtopException {
    // Asks whether onboarding is active for this user and device; unlike the feedback call, it
    // also sends a locale and no campaign or action.
    MtopRequestWrapper mtopRequestWrapper =
        MtopRequestWrapper.build("mtop.alibaba.intl.accio.adtrack.queryUserOnboardingActive", "1.0", "POST");
    mtopRequestWrapper.addRequestParameters("src", src);
    mtopRequestWrapper.addRequestParameters("deviceId", deviceId);
    mtopRequestWrapper.addRequestParameters("accioId", accioId);
    mtopRequestWrapper.addRequestParameters("locale", locale);
    mtopRequestWrapper.addRequestParameters("terminalType", terminalType);
    mtopRequestWrapper.addRequestParameters("appVersion", appVersion);
    mtopRequestWrapper.setNeedLogin(true);
    mtopRequestWrapper.appendDefaultParams = false;
    return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
  }
}
