package android.alibaba.member.sdk.cache;

import android.alibaba.member.sdk.pojo.AccountInfo;

/**
 * Where the signed-in account is kept between runs.
 */
public interface IAccountCache {
    void initCache();

    AccountInfo getAccountInfoFromCache();

    void saveAccountInfoToCache(AccountInfo accountInfo);

    void clearAccountCache();
}
