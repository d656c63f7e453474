package com.alibaba.intl.android.mtop;

import com.alibaba.intl.android.network.util.JsonMapper;

/**
 * Parses the data of a response into the caller's type.
 */
class InternalMtopUtil {

    static final String ERROR_PARSE = "PARSE_ERROR";

    static <T> T parseResponseDataAsObject(MtopResponseWrapper wrapper, Class<T> clazz) throws MtopException {
        return parseResponseAsObject(wrapper, null, clazz);
    }

    /**
     * A failed call throws with the gateway's ret code; data that does not fit clazz throws
     * PARSE_ERROR; an answer without data gives null. String asks for the JSON text itself.
     */
    @SuppressWarnings("unchecked")
    static <T> T parseResponseAsObject(MtopResponseWrapper wrapper, String key, Class<T> clazz) throws MtopException {
        if (!wrapper.isApiSuccess()) {
            throw new MtopException(wrapper.getRetCode(), wrapper.getRetMsg());
        }
        String json = wrapper.getDataAsJsonStringByDataKey(key);
        if (json == null || clazz == String.class) {
            return (T) json;
        }
        try {
            return JsonMapper.json2pojo(json, clazz);
        } catch (RuntimeException e) {
            throw new MtopException(ERROR_PARSE, wrapper.getApiName() + " data is not a " + clazz.getSimpleName() + ": " + e.getMessage());
        }
    }
}
