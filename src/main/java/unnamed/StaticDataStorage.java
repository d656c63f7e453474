/*
 * Serves string values by key from a static data store. The store component is fetched once from
 * the given manager in the constructor, and each getData call reads from it through getExtraData.
 */
package unnamed;

import android.alibaba.support.security.IStorage;

import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.staticdatastore.IStaticDataStoreComponent;

public class StaticDataStorage implements IStorage {

  public IStaticDataStoreComponent staticDataStore;

  public StaticDataStorage(SecurityGuardManager securityGuardManager) {
    staticDataStore = securityGuardManager.getStaticDataStoreComp();
  }

  @Override
  public String getData(String key) {
    return staticDataStore.getExtraData(key);
  }
}
