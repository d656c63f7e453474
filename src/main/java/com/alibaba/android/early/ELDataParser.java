/*
 * Turns a JSON task description into ELTask objects and hands them to the ELTaskManager singleton.
 * preload parses the text and passes it to handleTasks with task type 101. handleTasks keeps only
 * the entries of the "tasks" array that build a task allowed on the current network type, then
 * appends the kept batch in a single call.
 */
package com.alibaba.android.early;

import android.content.Context;

import com.alibaba.android.early.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELDataParser {

  private static final String TAG = "Early_ELDataParser";
  private static final ELDataParser sInstance = new ELDataParser();

  private ELDataParser() {
  }

  public static ELDataParser getInstance() {
    return sInstance;
  }

  public void loadScript(String requestId) {
  }

  public void preload(Context context, String taskStr) {
    try {
      JSONObject taskData = new JSONObject(taskStr);
      handleTasks(context, taskData, 101);
    } catch (Exception e) {
      // Clearing the flag when parsing fails lets a later sendQueueLoop start queued tasks.
      ELTaskManager.getInstance().isExecuting = false;
      e.toString();
    }
  }

  public void handleTasks(Context context, JSONObject taskData, int taskType) {
    ArrayList<ELTask> eLTasks = new ArrayList<>();
    // Stays "NONE" when the network map is null, has no "type" key, or its lookup throws.
    String type = "NONE";
    try {
      Map<String, String> netWorkSubTypeMap = NetworkUtil.getNetWorkSubTypeMap(context);
      if (netWorkSubTypeMap != null && netWorkSubTypeMap.containsKey("type")) {
        type = netWorkSubTypeMap.get("type");
      }
    } catch (Exception e) {
    }

    JSONArray taskDataArray = taskData.optJSONArray("tasks");
    for (int i = 0; i < taskDataArray.length(); i++) {
      JSONObject taskJson = (JSONObject) taskDataArray.opt(i);
      // A null entry becomes an empty string, which taskWithParams rejects by returning null.
      String taskJsonString = taskJson == null ? "" : taskJson.toString();
      ELTask eLTask = ELTask.taskWithParams(taskJsonString, taskType);
      // Network matching is substring containment: with type "4G" the default filter
      // "WIFI|2G|3G|4G|NONE|UNKNOWN" passes, but a filter of "WIFI" drops the task.
      if (eLTask != null && eLTask.mNetwork.contains(type)) {
        eLTasks.add(eLTask);
      }
    }
    ELTaskManager.getInstance().appendTasks(eLTasks);
  }
}
