package unnamed;

import java.util.List;
import java.util.Map;

import mtopsdk.mtop.util.MtopStatistics;

/**
 * The closing event of a stream call: its ret code and message, HTTP code, headers, timings and
 * how many data parts arrived.
 */
public class MtopStreamEvent {
    public int code;
    public String retCode;
    public String retMsg;
    public Map<String, List<String>> headers;
    public MtopStatistics statistics;
    public int receivedDataCount;
}
