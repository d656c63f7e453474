/*
 * Wraps Lottie's animation view so that load and draw failures do not propagate in non-debug
 * builds. Each constructor installs one listener as the failure listener. That listener drops
 * network and I/O errors, and rethrows any other error only when OSUtils.DEBUG is true.
 * Separately, onDraw passes any IllegalStateException raised while drawing to
 * OSUtils.ignoreRuntimeException.
 */
package com.airbnb.lottie;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.alibaba.intl.android.material.bar.OSUtils;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLException;

public class WorkaroundLottieAnimationView extends LottieAnimationView {
  /**
   * Field initializers run after the parent constructor returns but before initAnimationView, so
   * the listener is non-null when it is registered.
   */
  private final LottieListener<Throwable> mWorkaroundListener = buildWorkaroundListener();

  public WorkaroundLottieAnimationView(Context context) {
    super(context);
    initAnimationView();
  }

  public WorkaroundLottieAnimationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAnimationView();
  }

  public WorkaroundLottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAnimationView();
  }

  private LottieListener<Throwable> buildWorkaroundListener() {
    return new LottieListener<Throwable>() {
      @Override
      public void onResult(Throwable error) {
        // Ignore -- this is not actionable.
        if (error instanceof SocketException
            || error instanceof ClosedChannelException
            || error instanceof InterruptedIOException
            || error instanceof ProtocolException
            || error instanceof SSLException ||
            error instanceof UnknownHostException ||
            error instanceof UnknownServiceException) {
          // Connection, socket, TLS and host-lookup failures end here with no effect.
          return;
        }
        // Outside debug builds every other error is also dropped silently.
        if (OSUtils.DEBUG) {
          throw new IllegalStateException("Unable to parse composition", error);
        }
      }
    };
  }

  private void initAnimationView() {
    setFailureListener(mWorkaroundListener);
  }

  @Override
  public void onDraw(Canvas canvas) {
    try {
      super.onDraw(canvas);
    } catch (IllegalStateException e) {
      OSUtils.ignoreRuntimeException(e);
    }
  }
}
