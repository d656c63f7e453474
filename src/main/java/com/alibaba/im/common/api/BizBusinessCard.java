/*
 * Sends requests to the card gateway APIs named by the constants. Each request is a POST at
 * version 1.0 that opens with selfAliId and goes out synchronously through MtopClient.syncRequest.
 * Most methods hand their wrapper to data(), which throws MtopException with the gateway's code
 * and message when isApiSuccess is false, and otherwise parses the response's data into the
 * requested class. parseCardForSearch instead returns the raw response. Optional string fields go
 * through putIfSet, so a null value is left out of the request rather than sent.
 */
package com.alibaba.im.common.api;

import android.alibaba.track.base.model.TrackFrom;

import com.alibaba.im.common.model.card.CardScene;
import com.alibaba.im.common.model.card.DynamicBizCard;
import com.alibaba.im.common.model.card.FetchCardParams;
import com.alibaba.im.common.model.card.SceneCardExtParam;
import com.alibaba.im.common.model.card.SceneCardParam;
import com.alibaba.im.common.model.card.SceneCardUserParam;
import com.alibaba.im.common.model.card.UrlCardResults;
import com.alibaba.im.common.model.cloud.CloudFileDetail;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.util.JsonMapper;

/**
 * The card service's gateway calls: the dynamic card of a card message, of a text to parse, of a
 * scene, of a link, of a group file, and the card parsed for search. A call that the gateway
 * answers with an error throws it.
 */
public class BizBusinessCard {

    /** The tree names none of the card APIs; these names are the build's own. */
    static final String API_FETCH_CARD = "mtop.alibaba.icbu.im.card.fetch";
    static final String API_PARSE_DYNAMIC_CARD = "mtop.alibaba.icbu.im.card.dynamic.parse";
    static final String API_SCENE_CARD = "mtop.alibaba.icbu.im.card.scene.fetch";
    static final String API_PARSE_URL_CARD = "mtop.alibaba.icbu.im.card.url.parse";
    static final String API_GROUP_FILE = "mtop.alibaba.icbu.im.card.group.file.get";
    static final String API_PARSE_CARD_FOR_SEARCH = "mtop.alibaba.icbu.im.card.search.parse";
    /**
     * Used in this class by previewDynamicCardMessages.
     */
    static final String API_PREVIEW_DYNAMIC_CARD = "mtop.alibaba.icbu.im.card.dynamic.preview";
    /**
     * Used in this class by checkAccountAvailable.
     */
    static final String API_ACCOUNT_AVAILABLE = "mtop.alibaba.icbu.im.account.available";

    /**
     * The class holds no fields, so one eagerly created instance serves every caller.
     */
    private static final BizBusinessCard INSTANCE = new BizBusinessCard();

    public static BizBusinessCard getInstance() {
        return INSTANCE;
    }

    /**
     * The card fields come from params.getCard(). toLanguageCode and chatToken are added only when
     * non-null.
     */
    public DynamicBizCard fetchCard(String selfAliId, FetchCardParams params) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_FETCH_CARD, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        // params.getCard() is read four times here; a null params or a null card throws
        // NullPointerException before any request is sent.
        wrapper.addRequestParameters("cardType", params.getCard().getCardType());
        wrapper.addRequestParameters("fromAliId", params.getCard().getFromAliId());
        wrapper.addRequestParameters("toAliId", params.getCard().getToAliId());
        wrapper.addRequestParameters("params", params.getCard().getParamsStr());
        putIfSet(wrapper, "toLanguageCode", params.getToLanguageCode());
        putIfSet(wrapper, "chatToken", params.getChatToken());
        return data(wrapper, DynamicBizCard.class);
    }

    /**
     * messages is always added, even when null, while scene and toLanguageCode are dropped when
     * null.
     */
    public DynamicBizCard parseDynamicCardMessages(String selfAliId, String messages, String scene, String toLanguageCode)
            throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_PARSE_DYNAMIC_CARD, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        wrapper.addRequestParameters("messages", messages);
        putIfSet(wrapper, "scene", scene);
        putIfSet(wrapper, "toLanguageCode", toLanguageCode);
        return data(wrapper, DynamicBizCard.class);
    }

    /** The card of the given type a reply made of these card messages would send (preview). */
    public com.alibaba.im.common.model.card.DynamicBizCardPreview previewDynamicCardMessages(String selfAliId, int cardType,
                                                                                            String messages) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_PREVIEW_DYNAMIC_CARD, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        // The int is sent as its decimal text, so cardType 3 becomes the field value "3".
        wrapper.addRequestParameters("cardType", String.valueOf(cardType));
        // Unlike parseDynamicCardMessages, this method treats messages as optional and leaves it
        // out when it is null.
        putIfSet(wrapper, "messages", messages);
        return data(wrapper, com.alibaba.im.common.model.card.DynamicBizCardPreview.class);
    }

    /** Whether the account can still be written to. */
    public com.alibaba.im.common.api.pojo.AccountAvailable checkAccountAvailable(String targetAliId) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_ACCOUNT_AVAILABLE, "1.0", "POST");
        wrapper.addRequestParameters("targetAliId", targetAliId);
        return data(wrapper, com.alibaba.im.common.api.pojo.AccountAvailable.class);
    }

    /**
     * The three parameter objects are serialised to JSON strings with JsonMapper before being
     * added, and the server receives them as single text fields.
     */
    public DynamicBizCard fetchSceneCard(String selfAliId, CardScene scene, SceneCardParam cardParam,
                                         SceneCardUserParam userParam, SceneCardExtParam extParam, TrackFrom from)
            throws Exception {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_SCENE_CARD, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        // scene is sent as its enum constant name, so renaming a CardScene constant changes the
        // value sent; a null scene throws NullPointerException.
        wrapper.addRequestParameters("scene", scene.name());
        wrapper.addRequestParameters("cardParam", JsonMapper.getJsonString(cardParam));
        wrapper.addRequestParameters("userParam", JsonMapper.getJsonString(userParam));
        wrapper.addRequestParameters("extParam", JsonMapper.getJsonString(extParam));
        return data(wrapper, DynamicBizCard.class);
    }

    public UrlCardResults parseUrlCardMessage(String selfAliId, String url, String targetAliId) throws MtopException {
        // url and targetAliId are added directly rather than through putIfSet, so they are sent
        // even when null.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_PARSE_URL_CARD, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        wrapper.addRequestParameters("url", url);
        wrapper.addRequestParameters("targetAliId", targetAliId);
        return data(wrapper, UrlCardResults.class);
    }

    public CloudFileDetail fetchGroupFile(String selfAliId, FileNode file, String cId, TrackFrom from) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_GROUP_FILE, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        // The node's id and parentId are sent as decimal text through String.valueOf; a null file
        // throws before the request is built.
        wrapper.addRequestParameters("id", String.valueOf(file.getId()));
        wrapper.addRequestParameters("parentId", String.valueOf(file.getParentId()));
        // The conversation id is optional and is left out when it is null.
        putIfSet(wrapper, "cId", cId);
        return data(wrapper, CloudFileDetail.class);
    }

    /** The gateway's answer as it is: the caller reads its success, error and data. */
    public MtopResponseWrapper parseCardForSearch(String selfAliId, String cardType, String fromAliId, String toAliId,
                                                  String paramsStr, String toLanguageCode, TrackFrom from)
            throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_PARSE_CARD_FOR_SEARCH, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        wrapper.addRequestParameters("cardType", cardType);
        wrapper.addRequestParameters("fromAliId", fromAliId);
        wrapper.addRequestParameters("toAliId", toAliId);
        wrapper.addRequestParameters("params", paramsStr);
        putIfSet(wrapper, "toLanguageCode", toLanguageCode);
        // No success check is made, so the caller must read isApiSuccess and the return code
        // before using the data.
        return MtopClient.syncRequest(wrapper);
    }

    /**
     * Only null is filtered out, so an empty string is still added as a field with an empty value.
     */
    private static void putIfSet(MtopRequestWrapper wrapper, String name, String value) {
        if (value != null) {
            wrapper.addRequestParameters(name, value);
        }
    }

    /**
     * This helper is shared by every typed call in the class, so success checking lives in one
     * place.
     */
    private static <T> T data(MtopRequestWrapper wrapper, Class<T> type) throws MtopException {
        MtopResponseWrapper response = MtopClient.syncRequest(wrapper);
        if (!response.isApiSuccess()) {
            // The gateway's return code and message are carried into the exception, so callers can
            // tell failure kinds apart.
            throw new MtopException(response.getRetCode(), response.getRetMsg());
        }
        // Parses only the data part of a successful response into the requested type.
        return response.parseResponseDataAsObject(type);
    }
}
