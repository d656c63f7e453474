/*
 * Splits a combined JavaScript response into separate define(...) modules, stores each one through
 * a consume handler, and reports stored and missing modules to the monitor. parserJSModuleCombo
 * reads a combo string of the form host??path1,path2 into relative paths and keeps the host in
 * mCdnHost. saveToCache and checkModuleCache both read mCdnHost right after their own parse, so
 * that parse must run first. checkModuleCache rebuilds the combo with only the modules the handler
 * does not yet hold, and handleFileAndSave stores modules under the same host??path keys that it
 * looks up.
 */
package com.alibaba.android.early;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.text.TextUtils;

import com.alibaba.android.early.adapter.ELConsumeHandler;
import com.alibaba.android.early.module.ELFileRequest;
import com.alibaba.android.early.module.ELRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELJsModuleHandler {

  private static final String TAG = "Early_ELJsModuleHandler";
  /**
   * Host part of the most recent combo parsed with a host; empty until then.
   */
  private String mCdnHost = "";

  public void handleFileAndSave(String fileContent, String cdnHost, ArrayList<String> moduleUrls,
      ELConsumeHandler consumeHandler, JSONArray moduleMappingUrls) {
    System.currentTimeMillis();
    String[] moduleFiles = new String[0];
    if (!TextUtils.isEmpty(fileContent)) {
      // Splitting on "});define(" removes those characters at each boundary. The loop below puts
      // "})" back on every piece but the last and "define(" on every piece but the first. For
      // example, "define('a',x});define('b',y})" yields "define('a',x" and "'b',y})", which become
      // "define('a',x})" and "define('b',y})".
      moduleFiles = fileContent.split("\\}\\);define\\(");
    }
    int moduleCount = moduleFiles.length;

    StringBuffer succUrls = new StringBuffer();
    StringBuffer errUrls = new StringBuffer();
    ArrayList<String> cachedNames = new ArrayList<>();

    if (moduleCount > 0) {
      for (int i = 0; i < moduleCount; i++) {
        StringBuffer moduleFile = new StringBuffer();
        moduleFile.append(moduleFiles[i]);
        // A single piece was never split, so it is kept unchanged.
        if (moduleCount > 1) {
          if (i == 0) {
            moduleFile.append("})");
          } else if (i == moduleFiles.length - 1) {
            moduleFile.insert(0, "define(");
          } else {
            moduleFile.insert(0, "define(");
            moduleFile.append("})");
          }
        }

        String moduleName = getModuleName(moduleFile.toString());
        String moduleUrl = null;
        boolean isCheckUrl = false;

        //先检查配置文件中是否有关联的文件名
        if (moduleMappingUrls != null) {
          int moduleUrlLength = moduleMappingUrls.length();
          for (int j = 0; j < moduleUrlLength; j++) {
            JSONObject object = moduleMappingUrls.optJSONObject(j);
            String resourceModule = object.optString("moduleName");

            // A mapping entry matches when its moduleName contains this module's name, and the
            // first match wins. Its url is used as the request id as it stands, without the host
            // prefix.
            if (resourceModule.contains(moduleName)) {
              moduleUrl = object.optString("url");
              isCheckUrl = true;
              break;
            }
          }
        }

        //未命中关联名称
        if (!isCheckUrl || TextUtils.isEmpty(moduleUrl)) {
          // Fallback when no mapping gave a url: the last combo path containing the name wins, and
          // the id gets the host??path form that checkModuleCache looks up.
          for (String url : moduleUrls) {
            if (url.contains(moduleName) && !TextUtils.isEmpty(url)) {
              moduleUrl = cdnHost + "??" + url;
            }
          }
        }

        // A module with no resolved id, or with no consume handler, is neither stored nor added to
        // cachedNames, so its path is reported as failed below.
        if (consumeHandler != null && !TextUtils.isEmpty(moduleUrl)) {
          ELFileRequest eLFileRequest = new ELFileRequest();
          // Type 2 is the same type checkModuleCache sets on its lookups, so stored keys and
          // queried keys agree.
          eLFileRequest.resourceType = 2;
          eLFileRequest.requestId = moduleUrl;

          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.putOpt("file_str", moduleFile.toString());
            consumeHandler.setFileObject(jsonObject, eLFileRequest);
            if (TextUtils.isEmpty(succUrls)) {
              succUrls.append(moduleUrl);
            } else {
              succUrls.append("&");
              succUrls.append(moduleUrl);
            }
            cachedNames.add(moduleName);
          } catch (JSONException e) {
            e.toString();
          }
        }
      }
    }

    // Any combo path that contains no stored module name is reported as failed, in host??path form
    // joined by "&".
    for (int i = 0; i < moduleUrls.size(); i++) {
      String url = moduleUrls.get(i);
      if (TextUtils.isEmpty(url) || isCached(url, cachedNames)) {
        continue;
      }
      String requestId = cdnHost + "??" + url;
      if (TextUtils.isEmpty(errUrls)) {
        errUrls.append(requestId);
      } else {
        errUrls.append("&");
        errUrls.append(requestId);
      }
    }

    // The success event is sent even when nothing was stored, with an empty cacheKey in that case.
    TrackMap trackMap = new TrackMap();
    trackMap.put("cacheKey", String.valueOf(succUrls));
    trackMap.put("isSuccess", "true");
    MonitorTrackInterface.getInstance().sendCustomEvent("ELCacheComplete", trackMap);

    if (!TextUtils.isEmpty(errUrls)) {
      TrackMap trackErrMap = new TrackMap();
      trackErrMap.put("cacheKey", String.valueOf(errUrls));
      trackErrMap.put("isSuccess", "false");
      trackErrMap.put("errorMsg", "define is not match");
      MonitorTrackInterface.getInstance().sendCustomEvent("ELCacheComplete", trackErrMap);
    }
  }

  /**
   * True when any stored module name is a substring of the url.
   */
  private boolean isCached(String url, ArrayList<String> cachedNames) {
    for (String name : cachedNames) {
      if (url.contains(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Takes the text before the first comma, cuts it at "/index", then strips "define(", one kind of
   * quote and "npm/", and appends "/". For example, define("npm/foo/index.js",… gives "foo/". The
   * trailing slash stops "foo/" from matching a path that begins "foobar/". Returns null when the
   * text before the first comma is empty.
   */
  public String getModuleName(String rawFile) {
    String moduleHead = rawFile.split(",")[0];
    if (TextUtils.isEmpty(moduleHead)) {
      return null;
    }
    if (moduleHead.contains("/index")) {
      moduleHead = moduleHead.split("/index")[0];
    }

    moduleHead = moduleHead.replace("define(", "");
    if (moduleHead.contains("\"")) {
      moduleHead = moduleHead.replace("\"", "");
    } else if (moduleHead.contains("'")) {
      moduleHead = moduleHead.replace("'", "");
    }
    moduleHead = moduleHead.replace("npm/", "");
    moduleHead = moduleHead + "/";
    return moduleHead;
  }

  /**
   * The first entry carries the host and its first path, and later entries are paths under that
   * host. Duplicates, compared as host??path, are dropped. For example, "h??a.js,b.js,a.js" gives
   * ["a.js", "b.js"] and sets mCdnHost to "h". Empty input gives an empty list, and a first entry
   * without a separator or without a path after it gives null.
   */
  public ArrayList<String> parserJSModuleCombo(String moduleCombo) {
    ArrayList<String> moduleUrls = new ArrayList<>();
    ArrayList<String> fullModulesUrls = new ArrayList<>();
    if (TextUtils.isEmpty(moduleCombo)) {
      //moduleCombo不能为空
      return moduleUrls;
    }
    String[] allModules = moduleCombo.split(",");
    //cdnPath_hostPath ?? module_path
    int resultCount = allModules.length;
    for (int i = 0; i < resultCount; i++) {
      String module = allModules[i];
      if (i == 0) {
        //第一个需要域名的module
        String[] modules = new String[0];
        // "??" is preferred and a single "?" also separates the host. With neither, modules stays
        // empty and the method returns null.
        if (module.contains("??")) {
          modules = module.split("\\?\\?");
        } else if (module.contains("?")) {
          modules = module.split("\\?");
        }
        if (modules == null || modules.length == 0) {
          //本次combo有误，丢弃本次请求
          return null;
        }
        if (modules.length < 2) {
          //combo中没有cdn的域名缀
          return null;
        }
        mCdnHost = modules[0];
        if (!fullModulesUrls.contains(allModules[0])) {
          fullModulesUrls.add(mCdnHost + "??" + modules[1]);
          moduleUrls.add(modules[1]);
        }
      } else {
        String fullModuleUrl = mCdnHost + "??" + allModules[i];
        if (!fullModulesUrls.contains(fullModuleUrl)) {
          fullModulesUrls.add(fullModuleUrl);
          moduleUrls.add(allModules[i]);
        }
      }
    }

    return moduleUrls;
  }

  /**
   * Parses first because handleFileAndSave needs the mCdnHost that the parse sets. A combo that
   * yields no paths stores nothing.
   */
  public void saveToCache(String moduleCombo, String response, ELConsumeHandler consumeHandler, JSONArray moduleMappingUrls) {

    ArrayList<String> moduleUrls = parserJSModuleCombo(moduleCombo);
    if (moduleUrls == null || moduleUrls.size() == 0) {
      return;
    }
    handleFileAndSave(response, mCdnHost, moduleUrls, consumeHandler, moduleMappingUrls);
  }

  /**
   * Returns a combo listing only the modules that are not yet stored. For example, "h??a.js,b.js"
   * with a.js stored gives "h??b.js". When every module is stored the result is empty, which the
   * caller treats as a cache hit. The input is returned unchanged when there is no handler or no
   * path can be parsed. Missing keys are reported as an ELTaskStart event.
   */
  public String checkModuleCache(String moduleCombo, ELConsumeHandler consumeHandler) {

    if (consumeHandler != null) {
      ArrayList<String> moduleUrls = parserJSModuleCombo(moduleCombo);
      if (moduleUrls == null || moduleUrls.size() == 0) {
        return moduleCombo;
      }

      StringBuffer moduleCombines = new StringBuffer();
      StringBuffer cacheKeys = new StringBuffer();

      for (int i = 0; i < moduleUrls.size(); i++) {
        String requestId = mCdnHost + "??" + moduleUrls.get(i);
        ELRequest eLRequest = new ELRequest();
        eLRequest.resourceType = 2;
        eLRequest.requestId = requestId;
        // Uses the same host??path id and type 2 that handleFileAndSave stores under.
        if (!consumeHandler.containObjectForKey(eLRequest)) {
          if (TextUtils.isEmpty(moduleCombines)) {
            // The first missing module carries the host prefix and later ones are joined by
            // commas, so the result keeps the combo format.
            moduleCombines.append(mCdnHost);
            moduleCombines.append("??");
            moduleCombines.append(moduleUrls.get(i));

            cacheKeys.append(requestId);
          } else {
            moduleCombines.append(",");
            moduleCombines.append(moduleUrls.get(i));

            cacheKeys.append("&");
            cacheKeys.append(requestId);
          }
        }
      }

      if (!TextUtils.isEmpty(cacheKeys)) {
        TrackMap map = new TrackMap("cacheKey", String.valueOf(cacheKeys));
        MonitorTrackInterface.getInstance().sendCustomEvent("ELTaskStart", map);
      }

      String moduleComboStr = moduleCombines.toString();

      return moduleComboStr;
    }

    return moduleCombo;
  }

}
