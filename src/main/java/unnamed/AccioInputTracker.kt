/*
 * Builds analytics payloads for the chat send box, voice input, inquiry and requirement sending,
 * file uploads, sign-in and message images, then reports them on one of two paths. Methods given a
 * TrackPageInfo or PageTrackInfo, and the two upload methods, fill a TrackMap, append the
 * is_test_user flag from getTestUserTrackMap, and report through BusinessTrackInterface as a
 * click, exposure, page or custom event. The other methods build plain string maps for
 * UtTrackManager without that flag. The object holds no state, so calls need no particular order.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.alibaba.track.base.model.TrackPageInfo
import com.galnetra.android.common.track.InputExpRegion
import com.galnetra.speechrecognizer.SpeechErrorType
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSONObject

object AccioInputTracker {

  /**
   * An empty conversationId is left out of the map, so ("", "open", "a.png") reports only action
   * and image.
   */
  fun trackImagePreviewBarClick(conversationId: String, action: String, image: String) {
    val arg = hashMapOf(
      Pair("action", action), Pair("image", image)
    )
    if (conversationId.isNotEmpty()) {
      arg["conversationId"] = conversationId
    }
    UtTrackManager.trackClick(":::accio_message.img_preview_bar_clk", arg)
  }

  /** An inquiry page opened from an entry ([inputFrom]: product or supplier) in a region. */
  fun trackInquiryEntry(region: String, step: Int, query: String, inputFrom: String, inquiryId: String) {
    // Every argument is sent even when empty; step is reported as its decimal text, so 2 becomes
    // "2".
    UtTrackManager.trackClick(
      ":::accio_inquiry.entry", mapOf(
        "region" to region,
        "step" to step.toString(),
        "query" to query,
        "inputFrom" to inputFrom,
        "inquiryId" to inquiryId,
      )
    )
  }

  fun trackInputAdd(referTypeList: String) {
    UtTrackManager.trackClick(
      ":::accio_sendBox.input_add", mapOf(
        "referTypeList" to referTypeList,
      )
    )
  }

  fun trackNetworkStatus(pageInfo: TrackPageInfo, stats: Boolean) {
    // The boolean goes under the status key as "true" or "false".
    val trackMap = TrackMap("status", stats.toString())
    // Appends is_test_user so debug builds can be told apart from real users.
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().onClickEvent(
      pageInfo, "accio_message.network_status",
      trackMap
    )
  }

  fun trackInputClick(pageInfo: TrackPageInfo, region: InputExpRegion, isCopilot: Boolean) {
    // Click, exposure, focus, content and valid-input events share this region plus isCopilot
    // prefix and differ only in the extra keys and the reporting call.
    val trackMap =
      TrackMap("region", region.name).addMap("isCopilot", isCopilot)
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().onClickEvent(pageInfo, ":::accio_sendBox.click_input", trackMap)
  }

  fun trackInputAutoExposure(
    pageInfo: TrackPageInfo,
    region: InputExpRegion,
    isCopilot: Boolean,
    from: String? = null,
  ) {
    val trackMap = TrackMap("region", region.name).addMap("isCopilot", isCopilot)
    // Only null leaves from out; an empty string is still added, unlike trackSend, which also
    // drops empty values.
    if (from != null) {
      trackMap.addMap("from", from)
    }
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance()
      .trackExposure(pageInfo, ":::accio_sendBox.auto_exp", "1", trackMap)
  }

  fun trackInputFocus(pageInfo: TrackPageInfo, region: InputExpRegion, isCopilot: Boolean) {
    val trackMap =
      TrackMap("region", region.name).addMap("isCopilot", isCopilot)
    trackMap.putAll(getTestUserTrackMap())
    // Focus is reported as a page-named event keyed by pageInfo.pageName instead of a click, so
    // only the page name of pageInfo is used.
    BusinessTrackInterface.getInstance().trackPageWithName(pageInfo.pageName, ":::accio_sendBox.focus", trackMap)
  }

  fun trackInputContent(
    pageInfo: TrackPageInfo,
    region: InputExpRegion,
    isCopilot: Boolean,
    content: String,
  ) {
    // The whole typed text goes into content unchanged.
    val trackMap =
      TrackMap("region", region.name).addMap("isCopilot", isCopilot)
        .addMap("content", content)
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance()
      .onClickEvent(pageInfo, ":::accio_sendBox.input_input", trackMap)
  }

  fun trackValidInput(
    pageInfo: TrackPageInfo,
    region: InputExpRegion,
    isCopilot: Boolean,
    content: String,
  ) {
    // Same payload as trackInputContent but under the valid_input event id.
    val trackMap =
      TrackMap("region", region.name).addMap("isCopilot", isCopilot)
        .addMap("content", content)
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance()
      .onClickEvent(pageInfo, ":::accio_sendBox.valid_input", trackMap)
  }

  fun trackSend(
    pageInfo: TrackPageInfo,
    region: InputExpRegion,
    isCopilot: Boolean,
    from: String?,
    question: String?,
    audioText: String?,
  ) {
    val trackMap =
      TrackMap("region", region.name).addMap("isCopilot", isCopilot)

    // question, from and audio_text are each added only when neither null nor empty, so
    // question="" and from="home" gives region, isCopilot, from and is_test_user.
    if (!question.isNullOrEmpty()) {
      trackMap.addMap("question", question)
    }
    if (!from.isNullOrEmpty()) {
      trackMap.addMap("from", from)
    }
    if (!audioText.isNullOrEmpty()) {
      trackMap.addMap("audio_text", audioText)
    }

    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().onClickEvent(pageInfo, ":::accio_sendBox.send", trackMap)
  }

  fun trackStop(pageInfo: TrackPageInfo) {
    // Starts empty, so the event carries only is_test_user.
    val trackMap = TrackMap()
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().onClickEvent(pageInfo, ":::accio_sendBox.stop", trackMap)
  }

  fun trackInquirySend(
    region: String,
    count: Int,
    conversationId: String? = "",
    type: String,
    inquiryUuid: String,
    posId: Int = -1,
    traceInfo: JSONObject? = null,
  ) {
    // Values are nullable, so a null conversationId is kept as a null entry rather than dropped;
    // count is sent twice, under selectNum and count.
    val mutableMapOf: MutableMap<String, String?> = mutableMapOf(
      "action" to "inquiry",
      "selectNum" to count.toString(),
      "count" to count.toString(),
      "inquiryUuid" to inquiryUuid,
      "region" to region,
      "conversationId" to conversationId,
      "type" to type
    )
    // The default posId of -1 leaves the key out; 0 and above are added, so posId 0 sends "0".
    if (posId >= 0) {
      mutableMapOf["posId"] = posId.toString()
    }
    if (traceInfo != null) {
      // traceInfo entries are copied last, so a key such as "region" in traceInfo replaces the
      // value set above.
      traceInfo.forEach { entry ->
        mutableMapOf[entry.key] = entry.value.toString()
      }
    }
    UtTrackManager.trackClick(":::accio_inquiry.send_btn", mutableMapOf)
  }

  fun trackModelChange(pageInfo: TrackPageInfo, selectModel: String) {
    val trackMap =
      TrackMap("select_model", selectModel)
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance()
      .onClickEvent(pageInfo, ":::accio_sendBox.model_change_clk", trackMap)
  }

  fun trackModelEntryClick(pageInfo: TrackPageInfo,) {
    // Starts empty, so only is_test_user is sent.
    val trackMap =
      TrackMap()
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance()
      .onClickEvent(pageInfo, ":::accio_sendBox.model_entry_clk", trackMap)
  }

  fun trackProductSelect(
    status: Int,
    id: String? = "",
    dataSource: String? = "",
    view: String,
    requestId: String? = null,
  ) {
    // productId and dataSource stay in the map even when null.
    val objectMapOf = hashMapOf(
      "productId" to id,
      "status" to status.toString(),
      "view" to view,
      "dataSource" to dataSource,
    )
    // requestId is added only when it is neither null nor empty.
    if (requestId != null && requestId.isNotEmpty()) {
      objectMapOf["requestId"] = requestId
    }
    UtTrackManager.trackClick(
      ":::accio_product.select", objectMapOf
    )
  }

  fun trackReferAdd(
    id: String,
    referType: String,
  ) {
    // Paired with trackReferDelete, which sends the same id and referType keys under refer_delete.
    UtTrackManager.trackClick(
      ":::accio_sendBox.refer_add", mapOf<String,String>(
        "id" to id,
        "referType" to referType
      )
    )
  }

  fun trackRequirementSendFail(
    region: String,
    inquiryId: String,
    isAiGenerate: String,
    attachmentCount: Int,
    count: Int,
    code: String,
  ) {
    // The three requirement events share region, inquiryId, isAiGenerate, attachmentCount and
    // count; failure adds code and success adds requirementId.
    UtTrackManager.trackClick(
      ":::accio_requirement.send_fail", hashMapOf<String,String>(
        "region" to region,
        "inquiryId" to inquiryId,
        "isAiGenerate" to isAiGenerate,
        "attachmentCount" to attachmentCount.toString(),
        "count" to count.toString(),
        "code" to code
      )
    )
  }

  fun trackRequirementSendStart(
    region: String,
    inquiryId: String,
    isAiGenerate: String,
    attachmentCount: Int,
    count: Int,
  ) {
    UtTrackManager.trackClick(
      ":::accio_requirement.send_start", hashMapOf<String,String>(
        "region" to region,
        "inquiryId" to inquiryId,
        "isAiGenerate" to isAiGenerate,
        "attachmentCount" to attachmentCount.toString(),
        "count" to count.toString()
      )
    )
  }

  fun trackRequirementSendSuccess(
    region: String,
    inquiryId: String,
    isAiGenerate: String,
    attachmentCount: Int,
    count: Int,
    taskId: String,
  ) {
    // The taskId argument is reported under the requirementId key.
    UtTrackManager.trackClick(
      ":::accio_requirement.send_succ", hashMapOf<String,String>(
        "region" to region,
        "inquiryId" to inquiryId,
        "isAiGenerate" to isAiGenerate,
        "attachmentCount" to attachmentCount.toString(),
        "count" to count.toString(),
        "requirementId" to taskId,
      )
    )
  }

  fun trackUploadError(fileSuffix: String, startTime: Long, errMsg: String) {
    // costTime is the gap from startTime to now, so a startTime taken 1500 ms earlier from
    // System.currentTimeMillis gives "1500"; startTime must use that same clock.
    val endTime = System.currentTimeMillis()
    // Upload events always report against a fixed accioInput page, whose name also goes under the
    // form key.
    val pageInfo = UTPageTrackInfo("accioInput")
    val trackMap =
      TrackMap("form", pageInfo.pageName)
    trackMap.put("fileType", fileSuffix)
    trackMap.put("costTime", (endTime - startTime).toString())
    trackMap.put("errMsg", errMsg)
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().onCustomEvent(pageInfo, ":::accio_sendBox.upload_error", trackMap)
  }

  fun trackUploadSuccess(fileSuffix: String, startTime: Long) {
    // Same payload as trackUploadError without errMsg, so both can be compared by fileType and
    // costTime.
    val endTime = System.currentTimeMillis()
    val pageInfo = UTPageTrackInfo("accioInput")
    val trackMap =
      TrackMap("form", pageInfo.pageName)
    trackMap.put("fileType", fileSuffix)
    trackMap.put("costTime", (endTime - startTime).toString())
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().onCustomEvent(pageInfo, ":::accio_sendBox.upload_success", trackMap)
  }

  /**
   * Builds a fresh one-entry map on each call from the runtime debug flag, giving is_test_user
   * "true" or "false".
   */
  fun getTestUserTrackMap(): TrackMap {
    return TrackMap(
      "is_test_user", (SourcingBase.getInstance().runtimeContext.isDebug).toString()
    )
  }

  fun trackAudioUserCancel(
    pageInfo: TrackPageInfo,
    region: InputExpRegion,
    isCommit: Boolean,
    traceId: String,
  ) {
    val trackMap =
      TrackMap("region", region.name).addMap("traceId", traceId)
    trackMap.putAll(getTestUserTrackMap())
    // isCommit is put after is_test_user and reported as "true" or "false".
    trackMap.put("isCommit", isCommit.toString())
    BusinessTrackInterface.getInstance()
      .onClickEvent(pageInfo, ":::accio_audio.user_cancel", trackMap)
  }

  fun trackAudioChangeQuery(
    pageInfo: TrackPageInfo,
    region: InputExpRegion,
    audioText: String?,
    changeText: String?,
    traceId: String,
  ) {
    // Carries both the recognized text and the edited text, so the two can be compared per
    // traceId.
    val trackMap =
      TrackMap("region", region.name).addMap("audio_text", audioText)
        .addMap("change_text", changeText).addMap("traceId", traceId)
    trackMap.putAll(getTestUserTrackMap())
    // Only the page name of pageInfo is carried over into a new UTPageTrackInfo for this custom
    // event.
    val curPageInfo = UTPageTrackInfo(pageInfo.pageName)
    BusinessTrackInterface.getInstance().onCustomEvent(curPageInfo, ":::accio_audio.change_query", trackMap)
  }

  fun trackAudioCommit(
    pageInfo: TrackPageInfo,
    region: InputExpRegion,
    duration: Long,
    isTimeOut: Boolean,
    traceId: String,
  ) {
    val trackMap =
      TrackMap("region", region.name).addMap("duration", duration)
        .addMap("isTimeOut", isTimeOut).addMap("traceId", traceId)
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().onClickEvent(pageInfo, ":::accio_audio.commit", trackMap)
  }

  fun trackAudioFinalError(
    pageInfo: TrackPageInfo, region: InputExpRegion, errorType: SpeechErrorType, traceId: String,
  ) {
    val trackMap =
      TrackMap("region", region.name).addMap("errorType", errorType.name)
        .addMap("traceId", traceId)
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().onClickEvent(pageInfo, ":::accio_audio.final_error", trackMap)
  }

  fun trackAudioReady(pageInfo: TrackPageInfo, region: InputExpRegion, traceId: String,) {
    val trackMap =
      TrackMap("region", region.name).addMap("traceId", traceId)
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().onClickEvent(pageInfo, ":::accio_audio.ready", trackMap)
  }

  fun trackAudioCheck(
    pageInfo: TrackPageInfo,
    region: InputExpRegion,
    status: String,
    traceId: String,
  ) {
    val trackMap =
      TrackMap("region", region.name).addMap("status", status)
        .addMap("traceId", traceId)
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().onClickEvent(pageInfo, ":::accio_audio.ck", trackMap)
  }

  fun trackAudioExposure(pageInfo: TrackPageInfo, region: InputExpRegion,) {
    // Exposure carries only region and is_test_user.
    val trackMap = TrackMap("region", region.name)
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance().trackExposure(pageInfo, ":::accio_audio.exp", "1", trackMap)
  }

  fun trackInquiryAuthorizeExposure(
    region: String = "",
    inquiryId: String = "",
  ) {
    // Defaults are empty strings, which are sent as they are rather than left out.
    UtTrackManager.trackExposure(
      ":::accio_inquiry.authorize_exp", hashMapOf<String, String>(
        "region" to region, "inquiryId" to inquiryId
      )
    )
  }

  fun trackAskAccio(selectNum: Int) {
    // action is fixed to "ask"; selectNum is sent as decimal text.
    UtTrackManager.trackClick(
      ":::accio_sendBox.ask_accio", mapOf<String, String>(
        "action" to "ask", "selectNum" to selectNum.toString()
      )
    )
  }

  fun trackBarClick(action: String, selectNum: Int, type: String = "") {
    // type defaults to "", which is still sent.
    UtTrackManager.trackClick(
      ":::accio_sendBox.bar_ck", mapOf<String, String>(
        "action" to action, "type" to type, "selectNum" to selectNum.toString()
      )
    )
  }

  fun trackCloseBar() {
    // Sends the event id with no extra keys.
    UtTrackManager.trackClick(":::accio_sendBox.close_bar")
  }

  fun trackCompare(selectNum: Int, type: String) {
    // action is fixed to "compare", matching the action key used by trackBarClick.
    UtTrackManager.trackClick(
      ":::accio_sendBox.compare", mapOf<String, String>(
        "action" to "compare", "type" to type, "selectNum" to selectNum.toString()
      )
    )
  }

  fun trackBarExposure(actionList: String) {
    // actionList is sent as one string, already joined by the caller.
    UtTrackManager.trackExposure(
      ":::accio_sendBox.bar_exp", mapOf<String, String>(
        "actionList" to actionList
      )
    )
  }

  fun trackGlobalSendButton(bizType: String, count: Int, dataSource: String, region: String) {
    // action is fixed to "inquiry", as in trackInquirySend, while bizType and dataSource set this
    // global send button apart.
    UtTrackManager.trackClick(
      ":::accio_inquiry.global_send_btn", mapOf<String, String>(
        "action" to "inquiry",
        "region" to region,
        "bizType" to bizType,
        "count" to count.toString(),
        "dataSource" to dataSource
      )
    )
  }

  fun trackReferDelete(
    id: String,
    referType: String,
  ) {
    UtTrackManager.trackClick(
      ":::accio_sendBox.refer_delete", mapOf<String, String>(
        "id" to id,
        "referType" to referType,
      )
    )
  }

  fun trackCtaExposure(pageInfo: PageTrackInfo?, typeList: List<String>) {
    // A null pageInfo falls back to the accioInput page used by the upload events.
    val curPageInfo = pageInfo ?: UTPageTrackInfo("accioInput")
    val trackMap = TrackMap("form", curPageInfo.pageName)
    // Types are joined with "|", so ["image", "file"] gives "image|file" and an empty list gives
    // "".
    trackMap.put("typeList", typeList.joinToString("|"))
    trackMap.putAll(getTestUserTrackMap())
    BusinessTrackInterface.getInstance()
      .trackExposure(curPageInfo, ":::accio_sendBox.cta_exp", "1", trackMap)
  }

  fun trackInputDelete(pageTrackInfo: PageTrackInfo?, fileType: String) {
    UtTrackManager.trackClick(
      ":::accio_sendBox.input_delete", mapOf(
        "referType" to fileType
      )
    )
  }

  fun trackFileSelect(fileType: String, status: Int, id: String? = "") {
    UtTrackManager
      .trackClick(
        ":::accio_message.file_select",
        mapOf("fileType" to fileType, "id" to id, "status" to status.toString())
      )
  }

  fun trackGoogleAuthResult(region: String, isSuccess: String) {
    // isSuccess is passed as given; its text is not checked here.
    UtTrackManager.trackClick(
      ":::accio_auth.google_authorize_result", hashMapOf<String, String>(
        "region" to region, "isSuccess" to isSuccess
      )
    )
  }

  fun trackGoogleAuthStart(region: String) {
    // Only region is sent when sign-in starts; the result comes in a separate event.
    UtTrackManager.trackClick(
      ":::accio_auth.google_authorize_start", hashMapOf<String, String>(
        "region" to region
      )
    )
  }

  fun trackImageDownload(conversationId: String, image: String) {
    // image is always present; conversationId is added only when not empty.
    val arg = hashMapOf(Pair("image", image))
    if (conversationId.isNotEmpty()) {
      arg["conversationId"] = conversationId
    }
    UtTrackManager.trackClick(":::accio_message.image_download", arg)
  }

  fun trackImagePreview(conversationId: String?, image: String?) {
    // The map accepts null, so a null image is kept as a null value.
    val arg: MutableMap<String, String?> = hashMapOf(Pair("image", image))
    // A null or empty conversationId is left out of the map.
    if (conversationId != null && conversationId.isNotEmpty()) {
      arg["conversationId"] = conversationId
    }
    UtTrackManager.trackClick(":::accio_message.img_preview", arg)
  }
}
