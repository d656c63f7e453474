/*
 * Reads a MessageQueue's pending messages by reflection on its hidden head field mMessages and on
 * Message.next. It either copies them into PendingTaskInfo objects up to a limit or only counts
 * them. Both walks hold the queue's own monitor, the lock MessageQueue takes when it changes its
 * list. The next field is looked up once and cached.
 */
package com.alibaba.android.dingtalk.anrcanary.utils;

import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.reflect.ReflectUtils;
import com.alibaba.android.dingtalk.anrcanary.data.PendingTaskInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PendingTaskUtils {
  /**
   * Stays null until the lookup succeeds, so a failed lookup is retried on each call.
   */
  private static Field sNextField;

  /**
   * A limitCount of 0 or less means no limit; with a limit of 3 and 5 queued messages, indices 0
   * to 2 are returned.
   */
  public static List<PendingTaskInfo> collect(MessageQueue messageQueue, int limitCount) {
    if (messageQueue == null) {
      return Collections.emptyList();
    }

    synchronized (messageQueue) {
      Message message = (Message) ReflectUtils.getWithoutThrow(MessageQueue.class, "mMessages", messageQueue);
      // A null head, meaning an empty queue or a failed reflective read, gives an empty list.
      if (message == null) {
        return Collections.emptyList();
      }
      Field nextField = getNextField();
      if (nextField == null) {
        return Collections.emptyList();
      }

      List<PendingTaskInfo> result = new ArrayList<>();
      int count = 0;

      long now = SystemClock.uptimeMillis();
      while (message != null && (limitCount <= 0 || count < limitCount)) {
        result.add(createPendingTaskInfo(count, message, now));
        count++;
        try {
          // On IllegalAccessException the walk ends and the messages gathered so far are returned.
          message = (Message) nextField.get(message);
        } catch (IllegalAccessException e) {
          ACLog.e("[PendingTaskCollect]", e);
          message = null;
        }
      }
      return result;
    }
  }

  /**
   * Copies the message so the info does not hold the live Message. copyFrom does not copy target,
   * callback or when, so these are read from the original. A when of 0 or less is replaced by now.
   */
  public static PendingTaskInfo createPendingTaskInfo(int index, Message message, long now) {
    Message newMessage = new Message();
    newMessage.copyFrom(message);
    long when = message.getWhen();
    return new PendingTaskInfo(index, now, when > 0 ? when : now, message.getTarget(), message.getCallback(), newMessage);
  }

  /**
   * 获取消息队列的大小
   */
  public static int getMessageQueueSize(MessageQueue messageQueue) {
    if (messageQueue == null) {
      return 0;
    }

    synchronized (messageQueue) {
      Message message = (Message) ReflectUtils.getWithoutThrow(MessageQueue.class, "mMessages", messageQueue);
      if (message == null) {
        return 0;
      }
      Field nextField = getNextField();
      if (nextField == null) {
        return 0;
      }

      int count = 0;
      // Same walk as collect but without a limit, so it counts every queued message.
      while (message != null) {
        count++;
        try {
          message = (Message) nextField.get(message);
        } catch (IllegalAccessException e) {
          ACLog.e("[MessageQueueSize]", e);
          message = null;
        }
      }
      return count;
    }
  }

  /**
   * Double-checked lazy lookup of Message.next, made accessible once and shared by both walks.
   */
  public static Field getNextField() {
    if (sNextField == null) {
      synchronized (PendingTaskUtils.class) {
        if (sNextField == null) {
          try {
            Field nextField = Message.class.getDeclaredField("next");
            nextField.setAccessible(true);
            sNextField = nextField;
          } catch (NoSuchFieldException e) {
            ACLog.e("[PendingTaskDump]", e);
          }
        }
      }
    }
    return sNextField;
  }
}
