package com.galnetra.android.common.inputmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * The "data" of an image-search result query: the regions found in the picture. A result
 * without regions counts as no result.
 */
public class ImgFeatSearchResultModel {
    public List<JSONObject> regions;
}
