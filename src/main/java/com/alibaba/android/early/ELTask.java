/*
 * Holds one unit of queued work: its request, the id of the consume handler for its result, its
 * priority, the network types it may run on, and the task type it was created with. taskWithParams
 * builds a task from JSON text and returns null for empty text, text that is not a JSON object, a
 * missing or empty "request", or an unsupported resourceType. The natural ordering by priority
 * makes the manager's queue hand out the lowest value first.
 */
package com.alibaba.android.early;

import android.text.TextUtils;

import com.alibaba.android.early.adapter.ELDownloadComplete;
import com.alibaba.android.early.module.ELCdnRequest;
import com.alibaba.android.early.module.ELFileRequest;
import com.alibaba.android.early.module.ELMtopRequest;
import com.alibaba.android.early.module.ELRequest;

import org.json.JSONObject;

public class ELTask implements Comparable<ELTask> {

  public ELRequest mRequest;

  public String mHandlerId;
  //http网络请求回调
  public ELDownloadComplete mDownLoadResult;
  public int mTaskState;
  public int mTaskPriority;
  public int mTaskType;
  /**
   * A "|"-separated list that the parser checks for the current network type by substring match.
   */
  public String mNetwork;
  //是否跳过磁盘缓存
  public boolean isForceNetwork;

  public static ELTask taskWithParams(String taskStr, int taskType) {
    if (TextUtils.isEmpty(taskStr)) {
      return null;
    }

    JSONObject taskJson = null;
    try {
      taskJson = new JSONObject(taskStr);
    } catch (Exception e) {
      return null;
    }

    if (taskJson == null || taskJson.length() <= 0) {
      return null;
    }

    ELTask task = new ELTask();
    task.mTaskType = taskType;
    task.mHandlerId = taskJson.optString("handlerId");
    // A missing or empty "priority" gives 0.
    task.mTaskPriority = TextUtils.isEmpty(
        taskJson.optString("priority")) ? 0 : taskJson.optInt("priority");
    task.mNetwork = TextUtils.isEmpty(
        taskJson.optString("network")) ? "WIFI|2G|3G|4G|NONE|UNKNOWN"
        : taskJson.optString("network");

    JSONObject reqJson = taskJson.optJSONObject("request");
    if (reqJson == null || reqJson.length() <= 0) {
      return null;
    }
    int resourceType = reqJson.optInt("resourceType");
    // Types 2 and 3 both build a file request. Any other value, including a missing one, which
    // optInt reads as 0, rejects the task.
    switch (resourceType) {
      case 2:
      case 3:
        task.mRequest = new ELFileRequest().initWithParams(reqJson);
        break;
      case 1:
        task.mRequest = new ELMtopRequest().initWithParams(reqJson);
        break;
      case 4:
        task.mRequest = new ELCdnRequest().initWithParams(reqJson);
        break;
      default:
        return null;
    }

    return task;
  }

  @Override
  public int compareTo(ELTask o) {
    // Ascending by priority, so a task with priority 1 is polled before one with priority 5.
    return mTaskPriority - o.mTaskPriority;
  }
}
