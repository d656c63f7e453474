package com.galnetra.android.product.detail.floor

import com.alibaba.fastjson.JSONObject
import unnamed.FloorKeyItem

/**
 * 楼层数据解析器
 *
 * 负责将后端返回的楼层 JSON 数据解析为对应的 FloorModel
 */
interface FloorDataParser {

    /**
     * 解析楼层数据
     *
     * @param floorObj 楼层数据 JSONObject
     * @return 解析后的 FloorKeyItem，如果无法解析则返回 null
     */
    fun parse(floorObj: JSONObject): FloorKeyItem?
}
