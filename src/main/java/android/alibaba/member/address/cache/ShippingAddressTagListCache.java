/*
 * Keeps the address tag list in one shared instance that a background network request fills.
 * loadTags stores the caller's listener and starts the request. On success, onTagsLoaded saves the
 * list and notifies whichever listener is registered at that moment; clearRefreshListener removes
 * it.
 */
package android.alibaba.member.address.cache;

import android.alibaba.member.address.sdk.pojo.AddressTag;
import android.nirvana.core.async.TaskFactory;

import java.util.List;

import unnamed.AddressTagService;
import unnamed.ExecutorRegistry;

/**
 * 地址标签缓存
 */
public class ShippingAddressTagListCache {
    public static final ShippingAddressTagListCache INSTANCE = new ShippingAddressTagListCache();

    public static final ShippingAddressTagListCache getInstance() {
        return INSTANCE;
    }

    /**
     * This stays null until the first successful load.
     */
    public List<AddressTag> tags = null;
    public TagsRefreshListener refreshListener = null;

    public interface TagsRefreshListener {
        void refreshFinish();
    }

    public List<AddressTag> getTags() {
        return tags;
    }

    /**
     * 加载标签数据,异步请求，可能回调也可能拿到值
     *
     * @param refreshListener 数据返回刷新回调
     */
    public void loadTags(TagsRefreshListener refreshListener) {
        // Only one listener is held, so a second call replaces the first caller's listener.
        this.refreshListener = refreshListener;
        TaskFactory.forJob(() -> AddressTagService.getInstance().listAddressTags())
            .success(this::onTagsLoaded)
            .execute(ExecutorRegistry.getNetworkQueue());
    }

    public void clearRefreshListener() {
        this.refreshListener = null;
    }

    public final void onTagsLoaded(List<AddressTag> tags) {
        this.tags = tags;
        if (null != refreshListener) {
            refreshListener.refreshFinish();
        }
    }
}
