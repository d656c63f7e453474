/*
 * Holds the metadata for one published content item. The publishing user and system details go to
 * BaseMetaInfo, while the publish outcome, content id, title, description, cover URL and category
 * are set by the constructor and stay public, mutable fields.
 */
package com.taobao.vpm.publish.contentDO;

import unnamed.BaseMetaInfo;

public class ContentMetaInfo extends BaseMetaInfo {
    public ContentMetaInfo(String userNick, String userId,String systemName,String systemVersion,PublishState publishState,String contentId,
                           String title,String description,String coverUrl,String category){
        super(userNick,userId,systemName,systemVersion);
        this.publishState = publishState;
        this.contentId=contentId;
        this.title=title;
        this.description=description;
        this.coverUrl=coverUrl;
        this.category=category;
    }
    public PublishState publishState;
    public String contentId;
    /**
     * 内容标题
     */
    public String title;
    /**
     * 内容描述
     */
    public String description;
    /**
     * 内容封面
     */
    public String coverUrl;
    /**
     * 内容分类
     */
    public String category;

    /**
     * Publish outcome stored in publishState: either the publish succeeded or it failed.
     */
    public enum PublishState{
        SUCCESS,
        ERROR
    }

}
