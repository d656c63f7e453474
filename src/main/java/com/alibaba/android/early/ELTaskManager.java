/*
 * Queues ELTask objects by priority and runs them one at a time through registered handlers.
 * appendTasks queues only tasks whose handler id resolves to a consume handler, then sendQueueLoop
 * polls one task. executeTask dispatches on the task type. For type 101, handleDownloadTask either
 * reports a cache hit or passes the request to the registered download handler. The completion
 * callback tracks and consumes the result, clears the flag and polls again. Handlers must be
 * registered before tasks are appended, because tasks whose handler cannot be resolved are
 * dropped.
 */
package com.alibaba.android.early;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.text.TextUtils;

import com.alibaba.android.early.adapter.ELConsumeHandler;
import com.alibaba.android.early.adapter.ELDownloadComplete;
import com.alibaba.android.early.adapter.ELDownloadHandler;
import com.alibaba.android.early.module.ELCdnRequest;
import com.alibaba.android.early.module.ELError;
import com.alibaba.android.early.module.ELFileRequest;
import com.alibaba.android.early.module.ELMtopRequest;
import com.alibaba.android.early.module.ELRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs queued tasks one at a time. isExecuting is true while a task is in flight, and
 * sendQueueLoop starts nothing while it is set. Only the download callback, a 102 or unknown
 * task type, the unknown resource path or a preload parse failure clear it.
 */
public class ELTaskManager {

  private static final String TAG = "Early_ELTaskManager";
  private static final ELTaskManager sInstance = new ELTaskManager();

  /**
   * Used for any handler id that has no entry in mConsumeHandlerMap.
   */
  public ELConsumeHandler mDefaultConsumeHandler;
  /**
   * Registering an existing id replaces its handler.
   */
  public HashMap<String, ELConsumeHandler> mConsumeHandlerMap;
  /**
   * Ordered by ELTask.compareTo, so poll returns the lowest priority value.
   */
  private PriorityBlockingQueue<ELTask> mTaskQueue;
  public ELDownloadHandler mDownloadHandler;

  public boolean isExecuting = false;

  private ELTaskManager() {
    mTaskQueue = new PriorityBlockingQueue<>();
    mConsumeHandlerMap = new HashMap<>();
  }

  public static ELTaskManager getInstance() {
    return sInstance;
  }

  public void registerDownloadHandler(ELDownloadHandler downloadHandler) {
    mDownloadHandler = downloadHandler;
  }

  public void registerDefaultConsumeHandler(ELConsumeHandler eLConsumeHandler) {
    mDefaultConsumeHandler = eLConsumeHandler;
  }

  public void registerConsumeHandler(ELConsumeHandler eLConsumeHandler, String handlerId) {
    mConsumeHandlerMap.put(handlerId, eLConsumeHandler);
  }

  /**
   * Returns the handler registered for the id, or else the default handler, which may be null.
   */
  public ELConsumeHandler consumeHandlerWithHandlerId(String handlerId) {
    ELConsumeHandler consumeHandler = mConsumeHandlerMap.get(handlerId);
    if (consumeHandler != null) {
      return consumeHandler;
    }
    return mDefaultConsumeHandler;
  }

  public boolean canExecute(ELTask eLTask) {
    ELConsumeHandler consumeHandler = consumeHandlerWithHandlerId(eLTask.mHandlerId);
    if (consumeHandler == null) {
      return false;
    }
    return true;
  }

  public ELTask checkTaskState(ELRequest request) {
    //todo mTaskQueue 任务检查
    return null;
  }

  /**
   * Rejected tasks are dropped without notice. sendQueueLoop still runs when nothing was added, so
   * tasks already queued can start.
   */
  public void appendTasks(ArrayList<ELTask> tasks) {
    for (ELTask eLTask : tasks) {
      if (!canExecute(eLTask)) {
        //执行该task的ConsumeHandler没有注册
        continue;
      }

      //todo mTaskQueue 任务检查
      mTaskQueue.add(eLTask);
    }

    sendQueueLoop();
  }

  /**
   * Starts at most one task. The next start comes from that task's completion path.
   */
  public void sendQueueLoop() {
    if (isExecuting || mTaskQueue.isEmpty()) {
      return;
    }
    ELTask taskTobeSend = mTaskQueue.poll();
    executeTask(taskTobeSend);
  }

  public void executeTask(final ELTask taskTobeSend) {
    // A null task is skipped and the next one is tried.
    if (taskTobeSend == null) {
      sendQueueLoop();
      return;
    }

    // Set before dispatch so that a sendQueueLoop reached from appendTasks during this task starts
    // nothing.
    isExecuting = true;

    final ELConsumeHandler consumeHandler = consumeHandlerWithHandlerId(
        taskTobeSend.mHandlerId);

    switch (taskTobeSend.mTaskType) {
      case 101:
        // Taken before the cache check, so timeConsumed covers both the check and any download.
        final long startTime = System.currentTimeMillis();
        handleDownloadTask(taskTobeSend, new ELDownloadComplete() {
          @Override
          public void downloadComplete(ELError error, JSONObject resultData) {
            // The failure is tracked under the request id, or under cacheKey "null" when there is
            // no id. The task's own callback then receives the error and no data.
            if (error != null) {
              error.toString();
              if (taskTobeSend != null && taskTobeSend.mRequest != null && !TextUtils
                  .isEmpty(taskTobeSend.mRequest.requestId)) {
                ELTaskManager.this.trackResult(taskTobeSend.mRequest.requestId, startTime, false,
                    error.toString());
              } else {
                TrackMap map = new TrackMap();
                map.put("cacheKey", "null");
                map.put("timeConsumed",
                    String.valueOf(System.currentTimeMillis() - startTime));
                map.put("isSuccess", "false");
                map.put("errorMsg", error.toString());

                MonitorTrackInterface.getInstance().sendCustomEvent("ELTaskComplete", map);
              }

              if (taskTobeSend.mDownLoadResult != null) {
                taskTobeSend.mDownLoadResult.downloadComplete(error, null);
              }
            } else {
              // A cache hit comes back as (null, null), so this branch neither tracks nor consumes
              // anything and only moves the queue on.
              if (resultData != null) {
                ELTaskManager.this.trackResult(taskTobeSend.mRequest.requestId, startTime, true, null);

                consumeWithData(resultData, taskTobeSend, consumeHandler);
              }
            }

            // Cleared only after consumption, so the next task waits for this one's result to be
            // stored.
            isExecuting = false;
            sendQueueLoop();
          }
        });
        break;
      case 102:
        // Type 102 only calls clear on the task's handler, with no download, and then moves on to
        // the next task.
        consumeHandler.clear();
        isExecuting = false;
        sendQueueLoop();
        break;
      default:
        isExecuting = false;
        sendQueueLoop();
        break;
    }
  }

  /**
   * For each resource type a cache hit calls back with (null, null) at once, and a miss goes to
   * the download handler with the same callback. Type 1 skips its cache check when isForceNetwork
   * is set. Type 4 runs the same ELMtopHandler cache check but does not look at isForceNetwork.
   * Any other type fails through the callback with an error.
   */
  public void handleDownloadTask(ELTask task, ELDownloadComplete eLDownloadComplete) {
    switch (task.mRequest.resourceType) {
      case 1:
        boolean hasCache = !task.isForceNetwork && new ELMtopHandler()
            .checkMtopCache(task.mRequest, consumeHandlerWithHandlerId(task.mHandlerId));

        if (!hasCache) {
          if (mDownloadHandler != null) {
            mDownloadHandler.downloadMtopTask((ELMtopRequest) task.mRequest, eLDownloadComplete);
          }
        } else {
          if (eLDownloadComplete != null) {
            //已有缓存，直接回调
            eLDownloadComplete.downloadComplete(null, null);
          }
        }
        break;
      case 2:
        ELFileRequest javascriptRequest = (ELFileRequest) task.mRequest;

        // Empty means every module is already stored. Otherwise the url becomes a combo of only
        // the missing modules, so only those are downloaded. For example, "h??a.js,b.js" with a.js
        // stored becomes "h??b.js".
        String moduleUrl = new ELJsModuleHandler()
            .checkModuleCache(javascriptRequest.url,
                consumeHandlerWithHandlerId(task.mHandlerId));
        if (TextUtils.isEmpty(moduleUrl)) {
          if (eLDownloadComplete != null) {
            //已有缓存，直接回调
            eLDownloadComplete.downloadComplete(null, null);
          }
        } else {
          //不使用缓存
          javascriptRequest.url = moduleUrl;
          task.mRequest = javascriptRequest;
          if (mDownloadHandler != null) {
            mDownloadHandler.downloadFileTask(javascriptRequest, eLDownloadComplete);
          }
        }
        break;
      case 4:
        ELCdnRequest eLCdnRequest = (ELCdnRequest) task.mRequest;
        boolean isCached = new ELMtopHandler()
            .checkMtopCache(task.mRequest, consumeHandlerWithHandlerId(task.mHandlerId));

        if (isCached) {
          if (eLDownloadComplete != null) {
            //已有缓存，直接回调
            eLDownloadComplete.downloadComplete(null, null);
          }
        } else {
          task.mRequest = eLCdnRequest;
          if (mDownloadHandler != null) {
            mDownloadHandler.downloadCdnTask(eLCdnRequest, eLDownloadComplete);
          }
        }

        break;
      default:
        ELError eLError = new ELError();
        eLError.errorMsg = "unknow resource type";
        // Cleared here as well as in the callback that follows.
        isExecuting = false;
        eLDownloadComplete.downloadComplete(eLError, null);
        break;
    }

  }

  /**
   * Type 1 data is stored as it is. Type 4 parses the string held under the request id and stores
   * that inner object, which also becomes what the task callback receives. Type 2 takes the
   * response text held under the request id and splits it into modules. Other types only notify
   * the task. If parsing fails for type 4, nothing is stored and the callback gets the original
   * data.
   */
  public void consumeWithData(JSONObject data, ELTask task, ELConsumeHandler consumeHandler) {
    ELRequest eLRequest = task.mRequest;
    switch (eLRequest.resourceType) {
      case 1:
        consumeHandler.setMtopObject(data, (ELMtopRequest) eLRequest);
        break;
      case 4:
        JSONObject dataJson = null;
        try {
          String dataStr = data.optString(eLRequest.requestId);
          dataJson = new JSONObject(dataStr);
          consumeHandler.setCdnMtopObject(dataJson, (ELCdnRequest) task.mRequest);
          data = dataJson;
        } catch (JSONException e) {
        }
        break;
      case 2:
        String url = eLRequest.requestId;
        ELJsModuleHandler jsModuleHandler = new ELJsModuleHandler();
        String response = data.optString(url);
        JSONArray moduleMappingUrls = ((ELFileRequest) task.mRequest).moduleMappingUrl;
        jsModuleHandler.saveToCache(url, response, consumeHandler, moduleMappingUrls);
        break;
      default:
        break;
    }

    if (task.mDownLoadResult != null) {
      task.mDownLoadResult.downloadComplete(null, data);
    }

  }

  /**
   * Reports timing under a cacheKey that lists every module as host??path joined by "&". For
   * example, "h??a.js,b.js" gives "h??a.js&h??b.js". Nothing is sent for an empty id or one with
   * no "?". If the combo yields no paths, the event is sent with an empty cacheKey.
   */
  public void trackResult(String requestId, long startTime, boolean isSuccess, String errorMsg) {
    if (TextUtils.isEmpty(requestId)) {
      return;
    }

    StringBuffer cacheKeySBuffer = new StringBuffer();
    String[] modules = new String[0];
    if (requestId.contains("??")) {
      modules = requestId.split("\\?\\?");
    } else if (requestId.contains("?")) {
      modules = requestId.split("\\?");
    }

    if (modules == null || modules.length == 0 || modules.length < 1) {
      return;
    }

    String cdnUrl = modules[0];
    ArrayList<String> moduleUrls = new ELJsModuleHandler().parserJSModuleCombo(requestId);
    if (moduleUrls != null && moduleUrls.size() > 0) {
      for (int i = 0; i < moduleUrls.size(); i++) {
        String urlItem = cdnUrl + "??" + moduleUrls.get(i);

        if (TextUtils.isEmpty(cacheKeySBuffer)) {
          cacheKeySBuffer.append(urlItem);
        } else {
          cacheKeySBuffer.append("&");
          cacheKeySBuffer.append(urlItem);
        }
      }
    }

    TrackMap map = new TrackMap();
    map.put("cacheKey", String.valueOf(cacheKeySBuffer));
    map.put("timeConsumed",
        String.valueOf(System.currentTimeMillis() - startTime));

    if (isSuccess) {
      map.put("isSuccess", "true");
      MonitorTrackInterface.getInstance().sendCustomEvent("ELTaskComplete", map);
    } else {
      map.put("isSuccess", "false");
      map.put("errorMsg", errorMsg);
      MonitorTrackInterface.getInstance().sendCustomEvent("ELTaskComplete", map);
    }

  }
}
