/*
 * Times the phases of one HTTP call by reading the wall clock in each listener callback. One mark,
 * lastEventTime, is shared by the callbacks: most handlers subtract it from now to get the length
 * of the phase just ended and then move it forward, so every value depends on callbacks arriving
 * in call order. Results stay in fields, are copied to the RequestStatistic when one was given,
 * and byte counts and bandwidth go into extras. No field is reset, so an instance serves a single
 * call.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Response;

public class OkHttpStatsListener extends EventListener {

  public static final String TAG = "awcn.OkHttpSDKEventListener";
  /**
   * Shared by all instances; each untagged listener gets the next number, e.g. the third one built
   * gets tag okhttpsdk.3.
   */
  public static AtomicInteger idCounter = new AtomicInteger(0);
  public RequestStatistic statistic;
  /**
   * Millisecond time of the last handled event; the baseline for the next phase delta.
   */
  public long lastEventTime;
  public long sslTime;
  public long tcpTime;
  public long connectWaitTime;
  public long dnsWaitTime;
  public long dnsTime;
  public long requestHeaderTime;
  public long requestBodyTime;
  public long firstByteTime;
  public long allByteTime;
  public long allTime;
  public long callStartTime;
  /**
   * Failed connect attempts counted so far, with connRetryTime holding their summed duration in
   * milliseconds.
   */
  public int connFailCount = 0;
  public long connRetryTime;
  public String tag;
  /**
   * Set by the end handler d so its timing is taken only once.
   */
  public AtomicBoolean callEnded = new AtomicBoolean(false);

  /**
   * Replaced by both constructors; holds sendBytes and bandwidth.
   */
  public JSONObject extras = null;

  /**
   * statistic may be null; every handler checks it before writing.
   */
  public OkHttpStatsListener(RequestStatistic statistic) {
    this.extras = new JSONObject();
    this.statistic = statistic;
    this.tag = "okhttpsdk." + idCounter.incrementAndGet();
  }


  /**
   * Uses the caller's tag as given and leaves idCounter unchanged.
   */
  public OkHttpStatsListener(RequestStatistic statistic, String tag) {
    this.extras = new JSONObject();
    this.statistic = statistic;
    this.tag = tag;
  }

  @Override
  public void f(Call call) {
    super.f(call);
    long now = System.currentTimeMillis();
    ALog.d(TAG, "callStart", this.tag);
    lastEventTime = now;
    // Sets the start of the call, from which e and d measure allTime; it is a second clock read,
    // so it can trail lastEventTime by a millisecond.
    callStartTime = System.currentTimeMillis();
  }

  @Override
  public void dnsStart(Call call, String domainName) {
    super.dnsStart(call, domainName);
    long now = System.currentTimeMillis();
    // Time since the previous mark up to DNS start.
    this.dnsWaitTime = now - lastEventTime;
    ALog.d(TAG, "dnsStart: waitDns " + (now - lastEventTime), this.tag);
    lastEventTime = now;
  }

  @Override
  public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
    super.dnsEnd(call, domainName, inetAddressList);
    long now = System.currentTimeMillis();
    this.dnsTime = now - lastEventTime;
    ALog.d(TAG, "dnsEnd: dnsTime " + dnsTime, this.tag);
    if (statistic != null) {
      statistic.okhttpDNSTime = dnsTime;
    }
    lastEventTime = now;
  }

  @Override
  @SuppressLint("NewApi")
  public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    super.connectStart(call, inetSocketAddress, proxy);
    long now = System.currentTimeMillis();
    connectWaitTime = now - lastEventTime;
    ALog.d(TAG, "connectStart: waitConnectTime " + connectWaitTime, this.tag);
    lastEventTime = now;
  }


  @Override
  public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
    super.connectEnd(call, inetSocketAddress, proxy, protocol);
    long now = System.currentTimeMillis();
    // sslTime still zero means no handshake has ended yet, so the span since connect start is the
    // TCP time; after a handshake, C already measured tcpTime up to its start, and only the mark
    // moves.
    if (sslTime == 0) {
      tcpTime = now - lastEventTime;
      ALog.d(TAG, "connectEnd: tcpTime " + tcpTime, this.tag);
      if (statistic != null) {
        statistic.okhttpTcpTime = tcpTime;
      }
    } else {
      ALog.d(TAG, "connectEnd", this.tag);
    }

    lastEventTime = now;
  }

  @Override
  public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
    super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    // Each failure adds the attempt's duration, e.g. attempts failing after 300 and 200 ms give
    // connFailCount 2 and connRetryTime 500.
    connFailCount++;
    long now = System.currentTimeMillis();
    long connectTime = now - lastEventTime;
    connRetryTime += connectTime;
    ALog.d(TAG, "connectFailed", this.tag, "connFailCnt ", connFailCount, "currConnectTime", connectTime, "connRetryTime", connRetryTime);
    if (statistic != null) {
      statistic.okhttpConnRetryTime = connRetryTime;
      statistic.okhttpConnFailCnt = connFailCount;
    }
    lastEventTime = now;
  }

  @Override
  public void C(Call call) {
    super.C(call);
    long now = System.currentTimeMillis();
    // Measures from the previous mark up to this callback, which logs secureConnectStart, and
    // overwrites any tcpTime set earlier.
    tcpTime = now - lastEventTime;
    ALog.d(TAG, "secureConnectStart: tcpTime " + tcpTime, this.tag);
    if (statistic != null) {
      statistic.okhttpTcpTime = tcpTime;
    }
    lastEventTime = now;

  }

  @Override
  public void k(Call call, Connection connection) {
    super.k(call, connection);
    Socket socket = connection.socket();
    if (socket instanceof SSLSocket) {
      SSLSocket sslSocket = ((SSLSocket) socket);
      SSLSession session = sslSocket.getSession();
      if (session != null) {
        String ip = "";
        // ip stays empty in the log unless a statistic exists and the socket has a non-empty host
        // address, which is then also stored on the statistic.
        if (statistic != null && socket.getInetAddress() != null && !TextUtils.isEmpty(socket.getInetAddress().getHostAddress())) {
          statistic.ip = socket.getInetAddress().getHostAddress();
          ip = statistic.ip;
        }
        ALog.d(TAG, "connectionAcquired: " + session.toString(), this.tag,
                "ip", ip);
      }
    }
    // The mark moves for any socket type, so the next delta starts at connection acquisition.
    lastEventTime = System.currentTimeMillis();
  }

  @Override
  public void l(Call call, Connection connection) {
    super.l(call, connection);
    // Only logs; unlike k it leaves the mark where it was.
    Socket socket = connection.socket();
    if (socket instanceof SSLSocket) {
      SSLSocket sslSocket = ((SSLSocket) socket);
      SSLSession session = sslSocket.getSession();
      if (session != null) {
        ALog.d(TAG, "connectionReleased: " + session.toString(), this.tag);
      }
    }
  }

  @Override
  public void secureConnectEnd(Call call, Handshake handshake) {
    super.secureConnectEnd(call, handshake);

    long now = System.currentTimeMillis();
    sslTime = now - lastEventTime;
    ALog.d(TAG, "secureConnectEnd: sslTime " + sslTime, this.tag);
    if (statistic != null) {
      statistic.okhttpSlsTime = sslTime;
    }
    lastEventTime = now;
  }

  @Override
  public void e(Call call, IOException ioe) {
    super.e(call, ioe);
    long now = System.currentTimeMillis();
    // Measures from callStartTime, not the mark, and neither sets callEnded nor moves the mark, so
    // a later d still computes its own allTime.
    allTime = now - callStartTime;
    ALog.d(TAG, "callFailed: allTime " + allTime, this.tag);
  }

  @Override
  public void d(Call call) {
    super.d(call);
    // Only the first end notification gets past here; repeated calls return without changing
    // allTime.
    if (!callEnded.compareAndSet(false, true)) {
      return;
    }
    long now = System.currentTimeMillis();
    allTime = now - callStartTime;
    ALog.d(TAG, "callEnd: allTime " + allTime, this.tag);
    lastEventTime = now;
  }

  @Override
  public void u(Call call) {
    super.u(call);
    long now = System.currentTimeMillis();
    // Only moves the mark, so the header end that follows measures header writing alone.
    lastEventTime = now;
    ALog.d(TAG, "requestHeadersStart", this.tag);
  }

  @Override
  public void t(Call call, HttpRequest request) {
    super.t(call, request);
    long now = System.currentTimeMillis();
    // sendBytes starts at request.j().b(); q later adds the body byte count to it.
    extras.put("sendBytes", request.j().b());
    requestHeaderTime = now - lastEventTime;
    ALog.d(TAG, "requestHeadersEnd: requestHeaderTime " + requestHeaderTime, this.tag);
    if (statistic != null) {
      statistic.okhttpRequestHeaderTime = requestHeaderTime;
    }
    lastEventTime = now;
  }

  @Override
  public void z(Call call) {
    super.z(call);
    long now = System.currentTimeMillis();
    firstByteTime = now - lastEventTime;
    ALog.d(TAG, "responseHeadersStart: firstByteTime " + firstByteTime, this.tag);
    if (statistic != null) {
      statistic.okhttpFirstByteTime = firstByteTime;
      // rspStart is a fresh clock read, and firstDataTime is its gap from the statistic's sendEnd.
      statistic.rspStart = System.currentTimeMillis();
      statistic.firstDataTime = statistic.rspStart - statistic.sendEnd;
    }
    lastEventTime = now;
  }

  @Override
  public void y(Call call, Response response) {
    super.y(call, response);
    String traceId = response.v("eagleeye-traceid", "");
    ALog.d(TAG, "responseHeadersEnd", this.tag, "code", response.r(), "protocol", response.F(), "traceId", traceId);
  }

  @Override
  public void w(Call call) {
    super.w(call);
    ALog.d(TAG, "responseBodyStart", this.tag);
  }


  @Override
  public void r(Call call) {
    super.r(call);
    ALog.d(TAG, "requestBodyStart", this.tag);
  }

  @Override
  public void q(Call call, long byteCount) {
    super.q(call, byteCount);
    long now = System.currentTimeMillis();
    try {
      // Adds the body bytes to the value from t, e.g. 120 plus 2048 gives 2168; any exception is
      // swallowed and sendBytes keeps its old value.
      int former = extras.getIntValue("sendBytes");
      extras.put("sendBytes", byteCount + former);
    } catch (Throwable e) {

    }
    requestBodyTime = now - lastEventTime;
    ALog.d(TAG, "requestBodyEnd: requestBodyTime " + requestBodyTime, this.tag);
    if (statistic != null) {
      statistic.okhttpRequestBodyTime = requestBodyTime;
    }
    lastEventTime = now;
  }

  @Override
  public void v(Call call, long byteCount) {
    super.v(call, byteCount);
    long now = System.currentTimeMillis();
    allByteTime = now - lastEventTime;
    ALog.d(TAG, "responseBodyEnd: byteCount " + byteCount + ", allByteTime " + allByteTime, this.tag);
    // Bytes per second over the body phase, e.g. 50000 bytes in 250 ms gives 200000.0.
    extras.put("bandwidth", (byteCount * 1000F / (now - lastEventTime)));
    if (statistic != null) {
      statistic.okhttpAllByteTime = allByteTime;
      statistic.rspEnd = System.currentTimeMillis();
    }
    lastEventTime = now;
  }

}
