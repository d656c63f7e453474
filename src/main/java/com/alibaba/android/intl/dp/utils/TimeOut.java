/*
 * Lets threads wait for a single countDown() signal, bounded by a millisecond timeout counted from
 * start(), and can run a task after the signal or the timeout. Call start() first; otherwise
 * startTime stays 0, the elapsed time is the whole device uptime, and the wait counts as timed
 * out. After countDown(), isTimeOut() reports true through isZero().
 */
package com.alibaba.android.intl.dp.utils;

import android.nirvana.core.async.TaskFactory;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 带超时的等待工具（毫秒）
 */
public class TimeOut{
    public long timeOut = 500;
    public CountDownLatch latch = new CountDownLatch(1);
    private long startTime , leftTime;

    /**
     * 是否超时，超时就不需要等待
     */
    public boolean isTimeOut(){
        // leftTime holds elapsed milliseconds, kept for await(); for example, timeOut 500 with 120
        // ms elapsed leaves a 380 ms wait.
        leftTime = SystemClock.elapsedRealtime()-startTime;
        return isZero()||( leftTime >= timeOut );
    }

    /**
     * 是否已经减为0
     */
    public boolean isZero(){
        return latch.getCount() == 0;
    }

    /**
     * 超时设置
     */
    public TimeOut setTimeOut(long timeOut){
        this.timeOut = timeOut;
        return this;
    }

    /**
     * 开始任务，设置开始时间，计算时长是否超时
     */
    public TimeOut start(){
        this.startTime = SystemClock.elapsedRealtime();
        return this;
    }

    /**
     * 任务完毕，通知等待的人,countDown()接口也是线程安全的，因此无需主动加锁
     */
    public void countDown(){
        latch.countDown();
        startTime = -1;
    }

    /**
     * 等待,如果已超时就直接返回
     */
    public boolean await(){
        if (isTimeOut()){
            return false;
        }
        try {
            return latch.await(timeOut - leftTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            //极端情况
            return false;
        }
    }

    /**
     * 异步执行：等待结束或超时后再执行
     */
    public TimeOut async(final Runnable runnable){
        if (runnable == null){
            return this;
        }
        if (isTimeOut()){
            runnable.run();
            return this;
        }
        // Waiting happens in a background job, so the caller never blocks. The runnable runs after
        // await() returns, whether it was signalled or timed out.
        TaskFactory.forJob(() -> {
            await();
            runnable.run();
            return null;
        }).execute();
        return this;
    }

}
