package unnamed

/**
 * 楼层内容段
 */
class FloorSection(
    floorKey: String,
    val title: String,              // 楼层标题
    val pictureList: List<String>,  // 主图列表
    val tabs: List<PictureTab> = emptyList(),
) : FloorKeyItem(floorKey)
