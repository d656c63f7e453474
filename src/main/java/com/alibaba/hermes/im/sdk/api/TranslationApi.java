/*
 * Declares the chat translation calls for the annotation-driven client. Every call is version 1.0
 * and needs login, and the four config setters plus the config list all take bizType as their
 * account key. TranslationApi_ApiWorker sends each call with the same names and keys.
 */
package com.alibaba.hermes.im.sdk.api;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * Chat translation: detect and translate text, and the account's translation settings (switches
 * and target languages, bizType = the account's ali id).
 */
public interface TranslationApi {
    /**
     * Each apiName is this prefix plus a suffix, e.g. PREFIX + "config.list" gives
     * "mtop.alibaba.icbu.im.translate.config.list". As an interface constant it is public, static
     * and final, and the worker builds its names from it too.
     */
    String PREFIX = "mtop.alibaba.icbu.im.translate.";

    @MtopRequestAnno(apiName = PREFIX + "detect", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper translateDetect(@_HTTP_PARAM("content") String content, @_HTTP_PARAM("biz") String biz) throws MtopException;

    /**
     * Translates one text: unlike the message calls, it takes a single content string along with
     * format and scene.
     */
    @MtopRequestAnno(apiName = PREFIX + "text", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper getTranslate(@_HTTP_PARAM("srcLang") String srcLang, @_HTTP_PARAM("tgtLang") String tgtLang, @_HTTP_PARAM("content") String content, @_HTTP_PARAM("format") String format, @_HTTP_PARAM("scene") String scene, @_HTTP_PARAM("biz") String biz, @_HTTP_PARAM("bucketId") long bucketId) throws MtopException;

    /**
     * Translation at send time: besides getTranslate's fields, it takes fieldType and a requestId.
     */
    @MtopRequestAnno(apiName = PREFIX + "send", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper translateForMessageSend(@_HTTP_PARAM("srcLang") String srcLang, @_HTTP_PARAM("tgtLang") String tgtLang, @_HTTP_PARAM("content") String content, @_HTTP_PARAM("format") String format, @_HTTP_PARAM("fieldType") String fieldType, @_HTTP_PARAM("biz") String biz, @_HTTP_PARAM("requestId") String requestId, @_HTTP_PARAM("scene") String scene, @_HTTP_PARAM("bucketId") long bucketId) throws MtopException;

    /**
     * Both message calls take all sources in one string with an origin and a target language; this
     * one adds bizTag, while batchTranslate adds targetAliId.
     */
    @MtopRequestAnno(apiName = PREFIX + "messages", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper getTranslateMessageNew(@_HTTP_PARAM("sources") String sources, @_HTTP_PARAM("originLanguage") String originLanguage, @_HTTP_PARAM("targetLanguage") String targetLanguage, @_HTTP_PARAM("bizTag") String bizTag, @_HTTP_PARAM("bucketId") long bucketId) throws MtopException;

    @MtopRequestAnno(apiName = PREFIX + "batch", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper batchTranslate(@_HTTP_PARAM("sources") String sources, @_HTTP_PARAM("originLanguage") String originLanguage, @_HTTP_PARAM("targetLanguage") String targetLanguage, @_HTTP_PARAM("targetAliId") String targetAliId, @_HTTP_PARAM("bucketId") long bucketId) throws MtopException;

    /**
     * The send-side language setter takes a trigger language and langType as well as the target;
     * the receive-side setter below takes only the target.
     */
    @MtopRequestAnno(apiName = PREFIX + "config.send.language", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper setSendMsgLanguageTranslateTarget(@_HTTP_PARAM("bizType") String bizType, @_HTTP_PARAM("triggerLanguage") String triggerLanguage, @_HTTP_PARAM("langType") String langType, @_HTTP_PARAM("targetLanguage") String targetLanguage) throws MtopException;

    @MtopRequestAnno(apiName = PREFIX + "config.receive.language", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper setReceiveMsgLanguageTranslateTarget(@_HTTP_PARAM("bizType") String bizType, @_HTTP_PARAM("targetLanguage") String targetLanguage) throws MtopException;

    /**
     * isOpen is an int flag, not a boolean; the receive switch below has the same shape.
     */
    @MtopRequestAnno(apiName = PREFIX + "config.send.switch", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper setSendMsgTranslateSwitchConfig(@_HTTP_PARAM("bizType") String bizType, @_HTTP_PARAM("isOpen") int isOpen) throws MtopException;

    @MtopRequestAnno(apiName = PREFIX + "config.receive.switch", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper setReceiveMsgTranslateSwitchConfig(@_HTTP_PARAM("bizType") String bizType, @_HTTP_PARAM("isOpen") int isOpen) throws MtopException;

    /**
     * timeStamp goes as a long with the account key.
     */
    @MtopRequestAnno(apiName = PREFIX + "config.list", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper fetchLanguageTranslateConfigList(@_HTTP_PARAM("bizType") String bizType, @_HTTP_PARAM("timeStamp") long timeStamp) throws MtopException;
}
