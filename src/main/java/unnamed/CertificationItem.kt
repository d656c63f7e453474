package unnamed

/**
 * 证书实体类
 */
data class CertificationItem(
    val certificateName: String, // 证书名称
    val certificatePhotoList: List<String>, // 证书照片数组
)
