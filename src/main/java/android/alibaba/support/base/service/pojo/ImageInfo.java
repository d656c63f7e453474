package android.alibaba.support.base.service.pojo;

import java.io.Serializable;

/**
 * An image as the server sends it: the original url and, where the CDN has one, its WebP copy.
 */
public class ImageInfo implements Serializable {

    public String imgUrl;

    public String webpImgUrl;
}
