/*
 * Gathers the state of one MTOP call in mutable public fields: the request, listener, builder,
 * network properties, dispatcher, response, retry count, identifiers, headers and statistics.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.Map;

import mtopsdk.mtop.common.ApiID;
import mtopsdk.mtop.common.MtopListener;
import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.domain.ResponseSource;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;
import mtopsdk.mtop.util.MtopStatistics;
import mtopsdk.network.domain.Request;

public class MtopCallState {
  public Mtop mtop;
  public MtopRequest mtopRequest;
  public MtopListener listener;
  public MtopBuilder builder;
  /**
   * networkProp starts as a fresh MtopNetworkProp, while the other object fields start null until
   * assigned.
   */
  public MtopNetworkProp networkProp = new MtopNetworkProp();
  public MtopDispatcher dispatcher;
  public MtopResponse mtopResponse;
  public int retryCount;
  public ApiID apiId;
  public ResponseSource source;
  public String apiName, sessionId;
  public Map<String, String> headers, extraHeaders;
  @NonNull
  public MtopStatistics statistics;
  public Request networkRequest;

  public String describeHeaders() {
    // Gives an empty string when no network request is set; otherwise a ", headerFields=" suffix
    // followed by the request's header field value.
    return networkRequest != null ? ", headerFields=" + networkRequest.c : "";
  }
}
