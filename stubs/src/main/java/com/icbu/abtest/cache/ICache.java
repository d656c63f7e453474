// Stand-in for the A/B test SDK's config cache contract (com.icbu.abtest.cache.ICache): the
// experiment config JSON kept per test key. The results of cacheExpConfig/removeExpConfig are the
// implementation's own codes.
package com.icbu.abtest.cache;

public interface ICache {
    int cacheExpConfig(String testKey, String configJson);

    int removeExpConfig(String testKey);

    void clearAll();

    String getExpConfig(String testKey);

    boolean hasKey(String testKey);
}
