/*
 * Fetches the teams list by building a POST request to the teams gateway API, version 1.0, that
 * requires login and sends no default parameters. It is then executed through the base worker,
 * which maps the reply to MtopResponseWrapper.
 */
package unnamed;

import com.galnetra.work.space.AccioWorkTeamsApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class TeamsApiWorker extends BaseApiWorker implements AccioWorkTeamsApi {
  @Override
  public MtopResponseWrapper getTeams() throws MtopException {
    MtopRequestWrapper mtopRequest = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.business.teams", "1.0", "POST");
    mtopRequest.setNeedLogin(true);
    mtopRequest.appendDefaultParams = false;

    // 5 * 1000 = 5000 ms, so both the connection and socket timeouts are five seconds.
    mtopRequest.setConnectionTimeoutMilliSecond(5 *1000);
    mtopRequest.setSocketTimeoutMilliSecond(5 * 1000);
    return executeMtopRequest(mtopRequest, MtopResponseWrapper.class);
  }
}
