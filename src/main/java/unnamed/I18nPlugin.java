/*
 * Exposes locale-aware date and time formatting and a country/state/city picker to a container
 * through named method calls. The callback form of onMethodCall sends each supported name to a
 * handler and returns false for any other name. The formatting handlers parse a "time" string as a
 * long, format it through DateUtil, and reply with success carrying a "locale_time" entry. The
 * picker handler turns a JSON array of earlier chosen codes, a depth and a page index into a
 * CountryChooserBuilder. It reports the chosen items, or a cancel failure, through the callback.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;
import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.CountryChooserItem;
import com.alibaba.intl.android.i18n.base.CountryChooserInterface;
import com.alibaba.intl.android.i18n.base.IWXNetwork;
import com.alibaba.intl.android.i18n.base.LanguageInterface;

import org.json.JSONArray;
import org.json.JSONException;

public class I18nPlugin extends BaseModulePlugin {
  public static final String PLUGIN_NAME = "i18nModulePlugin";
  /**
   * When the callback is null, nothing is sent and nothing is logged.
   */
  private void sendResultFail(String error, ResultCallback callback) {
    if (callback == null) {
      return;
    }
    Result result = Result.setResultFail(error);
    callback.sendResult(result);
    Logger4.log(I18nPlugin.PLUGIN_NAME, error);
  }

  @Override
  public String getRegisterPluginToken() {
    return "+wY/OGeAwXj+iIIPJgL3RR2fl6kpquhXMMn5gPXDmy8=";
  }
  /**
   * Returns null for every name; all names handled here go through the callback overload.
   */
  @Override
  public Result onMethodCall(Context context, String mehtodName, JSONObject params) {
    return null;
  }
  /**
   * Returns true as soon as a handler for a known name has been started; the handler replies
   * through the callback, in getBestDateTimeFormat's case asynchronously. Names are matched
   * case-sensitively, and a null name throws NullPointerException here.
   */
  @Override
  public boolean onMethodCall(Context context, String mehtodName, JSONObject params, ResultCallback callback) {
    if (mehtodName.equals("formatDate")) {
      formatDate(context, params, callback);
      return true;
    } else if (mehtodName.equals("formatDateTime")){
      formatDateTime(context, params, callback);
      return true;
    } else if (mehtodName.equals("formatTime")) {
      formatTime(context, params, callback);
      return true;
    }  else if (mehtodName.equals("convertTimeFormat")) {
      // The external name convertTimeFormat is served by formatLocaleTime.
      formatLocaleTime(context, params, callback);
      return true;
    } else if (mehtodName.equals("getBestDateTimeFormat")) {
      getBestDateTimeFormat2(context, params, callback);
      return true;
    } else if (mehtodName.equals("selectLocation")) {
      selectLocation(context, params, callback);
      return true;
    }
    return false;
  }
  /**
   * Uses DateUtil's relative formatting when a context is given, and the plain localized date when
   * it is null.
   */
  public void formatLocaleTime(Context context, JSONObject params, final ResultCallback callback) {
    JSONObject resultMap = new JSONObject();
    try {
      String timeString = "";
      if (params != null && params.containsKey("time")) {
        timeString = params.getString("time");
      }
      // Example: with no "time" parameter the string stays "", Long.valueOf throws
      // NumberFormatException, the catch swallows it and resultMap stays empty.
      long time = Long.valueOf(timeString);
      if(context!=null) {
        String dateTime = DateUtil.formatRelativeTime(time, context);
        resultMap.put("locale_time", dateTime);
      }
      else {
        String dateTime = DateUtil.formatDateLocalized(time);
        resultMap.put("locale_time", dateTime);
      }
    } catch (Exception e) {

    }
    // Success is reported even when parsing failed, so the receiver has to check whether
    // "locale_time" is present.
    callback.sendResult(Result.setResultSuccess(resultMap));
    return;
  }
  /**
   * Same parsing as formatLocaleTime, but the context is ignored and the date is always formatted
   * with formatDateLocalized.
   */
  public void formatDate(Context context, JSONObject params, final ResultCallback callback) {
    JSONObject resultMap = new JSONObject();
    try {
      String timeString = "";
      if (params != null && params.containsKey("time")) {
        timeString = params.getString("time");
      }
      long time = Long.valueOf(timeString);
      String dateTime = DateUtil.formatDateLocalized(time);
      resultMap.put("locale_time", dateTime);
    } catch (Exception e) {

    }
    callback.sendResult(Result.setResultSuccess(resultMap));
    return;
  }
  /**
   * Same flow as formatDate, formatting both date and time.
   */
  public void formatDateTime(Context context, JSONObject params, final ResultCallback callback) {
    JSONObject resultMap = new JSONObject();
    try {
      String timeString = "";
      if (params != null && params.containsKey("time")) {
        timeString = params.getString("time");
      }
      long time = Long.valueOf(timeString);
      String dateTime = DateUtil.formatDateTimeLocalized(time);
      resultMap.put("locale_time", dateTime);
    } catch (Exception e) {

    }
    callback.sendResult(Result.setResultSuccess(resultMap));
    return;
  }
  /**
   * Same flow as formatDate, formatting only the time of day.
   */
  public void formatTime(Context context, JSONObject params, final ResultCallback callback) {
    JSONObject resultMap = new JSONObject();
    try {
      String timeString = "";
      if (params != null && params.containsKey("time")) {
        timeString = params.getString("time");
      }
      long time = Long.valueOf(timeString);
      String dateTime = DateUtil.formatTimeLocalized(time);
      resultMap.put("locale_time", dateTime);
    } catch (Exception e) {

    }
    callback.sendResult(Result.setResultSuccess(resultMap));
    return;
  }
  /**
   * Passes the requested pattern, or "" when absent, to LanguageInterface, and replies later from
   * its callback with the pattern it supplies under "pattern".
   */
  public void getBestDateTimeFormat2(Context context, JSONObject params, final ResultCallback callback) {
    String pattern = "";
    if (params != null && params.containsKey("pattern")) {
      pattern = params.getString("pattern");
    }
    LanguageInterface.getInstance().getBestDateTimeFormat(context, pattern, new IWXNetwork() {
      @Override
      public void onCallback(String pattern) {
        JSONObject resultMap = new JSONObject();
        resultMap.put("pattern", pattern);
        callback.sendResult(Result.setResultSuccess(resultMap));
      }
    });
  }

  public void selectLocation(Context context, JSONObject params, final ResultCallback callback) {
    final String selectLocationString;
    if (params != null && params.containsKey("selectLocationString")) {
      selectLocationString = params.getString("selectLocationString");
    } else {
      selectLocationString = "";
    }

    int depth = 0;
    if (params != null && params.containsKey("depth")) {
      depth = params.getIntValue("depth");
    }

    int targetIndex = 0;
    if (params != null && params.containsKey("targetIndex")) {
      targetIndex = params.getIntValue("targetIndex");
    }

    String scene = "";
    if (params != null && params.containsKey("scene")) {
      scene = params.getString("scene");
    }

    // Depth is clamped to 1..3 because it later serves as a 1-based index into
    // CountryChooserBuilder.Type values. Depth 0 becomes 1 and selects the first Type; depth 5
    // becomes 3 and selects the third.
    if(depth < 1) {
      depth = 1;
    } else if(depth > 3) {
      depth = 3;
    }

    // On this path no result is sent, so the callback is never invoked.
    if(!(context instanceof FragmentActivity)) {
      return;
    }
    String countryCode = null;
    String stateCode = null;
    String cityCode = null;

    JSONArray jsonArray = null;
    try {
      // An empty or malformed string makes the constructor throw; jsonArray stays null and all
      // three codes are passed to the builder as null.
      jsonArray = new JSONArray(selectLocationString);
    }catch (JSONException jsonException) {

    }
    // Entries are positional: index 0 is the country, 1 the state, 2 the city. Each lookup fails
    // on its own, so [{"code":"US"},{}] keeps country US while state and city stay null.
    if(jsonArray != null) {
      int jsonLength = jsonArray.length();
      if (jsonLength > 0) {
        try {
          countryCode = jsonArray.getJSONObject(0).getString("code");
        } catch (JSONException jsonException) {
          countryCode = null;
        }
      }
      if (jsonLength > 1) {
        try {
          stateCode = jsonArray.getJSONObject(1).getString("code");
        } catch (JSONException jsonException) {
          stateCode = null;
        }
      }
      if (jsonLength > 2) {
        try {
          cityCode = jsonArray.getJSONObject(2).getString("code");
        } catch (JSONException jsonException) {
        }
      }
    }
    // targetIndex is used unchecked, so it must be a valid index into Type.values(); a negative or
    // too large value throws ArrayIndexOutOfBoundsException before the chooser is shown.
    CountryChooserInterface
        .getInstance()
        .getCountryChooserBuilder((Activity)context, scene)
        .setSelectPage(CountryChooserBuilder.Type.values()[targetIndex])
        .setDisplayDeepth(CountryChooserBuilder.Type.values()[depth - 1])
        .setOnItemSelectedListener(items1 -> {
          // Without a callback the selection is dropped.
          if(callback == null) {
            return;
          }
          try {
            JSONArray jsonArray1 = new JSONArray();
            for (CountryChooserItem item : items1) {
              // Null items are skipped, so the reply can hold fewer entries than were selected.
              if (item == null) {
                continue;
              }
              jsonArray1.put(new CountryItemJson(I18nPlugin.this, item));

            }
            // The org.json array is serialized and parsed again with fastjson, so the success
            // result carries a fastjson array.
            Result result = Result.setResultSuccess(JSON.parseArray(jsonArray1.toString()));
            callback.sendResult(result);
            return;
          } catch (Exception jsonException) {
            // Any failure while building the reply ends the listener without sending a result.
            return;
          }

        })
        .setOnCancelListener(dialog -> {
          // Dismissing the chooser reports a failure through sendResultFail.
          sendResultFail("CountryChooser cancel", callback);
        })
        .setSelectedCountry(countryCode)
        .setSelectedState(stateCode)
        .setSelectedCity(cityCode)
        .setShowLBSLocation(true)
        .build()
        .show(((FragmentActivity) context).getSupportFragmentManager());
  }


}
