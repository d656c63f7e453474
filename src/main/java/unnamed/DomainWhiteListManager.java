/*
 * Keeps a host whitelist and a host-to-domain mapping in one process-wide instance. The whitelist
 * is the union of three sources: a bundled string array, a list persisted through PreferenceHelper
 * under CONFIG_NAMESPACE and WHITE_LIST_KEY, and hosts added at runtime. getWhiteList rebuilds
 * that union into cachedWhiteList when the dirty flag is set or the bundled list has grown.
 * isUrlAllowed normalizes and parses a URL, then tests its host against the union by exact or
 * subdomain match. Storage reads use the context field, so setContext should come before the first
 * getWhiteList or getDomainMapping.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.network.util.JsonMapper;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DomainWhiteListManager {

    public static final DomainWhiteListManager INSTANCE = new DomainWhiteListManager();

    public static final String CONFIG_NAMESPACE = "app_global_config";

    public static final String WHITE_LIST_KEY = "_key_white_list";
    public static final String DOMAIN_MAPPING_KEY = "_key_domain_mapping";
    public static final String DEFAULT_DOMAIN = "https://m.marketplace.example";

    public Context context;
    /**
     * Filled lazily from R.array.white_link_url. An empty set counts as not loaded, so the
     * resource is read again on each later call until it yields entries.
     */
    public Set<String> whiteLinkUrls = null;
    public HashSet<String> savedWhiteList = null;
    // 扩增白名单
    public HashSet<String> extraWhiteList;
    public boolean enabled = true;


    /**
     * Set by addExtraWhiteList, setContext and setWhiteList. It is cleared only when getWhiteList
     * rebuilds cachedWhiteList.
     */
    public boolean dirty = true;
    /**
     * Guards the one-time read of the persisted list inside getWhiteList.
     */
    public boolean loaded = false;

    public HashSet cachedWhiteList = null;
    public boolean enforceWhiteList = false;

    /**
     * Filled only by getDomainMapping from storage. getMappedDomain reads domainMap instead, which
     * only setDomainMapping fills.
     */
    public HashMap<String, String> cachedDomainMapping = null;
    public HashMap<String, String> domainMap;
    public HashMap<String, String> legacyMap = new HashMap<>();

    public static DomainWhiteListManager getInstance() {
        return INSTANCE;
    }


    /**
     * Null is ignored and duplicates collapse in the set. The host takes effect at the next
     * getWhiteList, because dirty forces a rebuild.
     */
    public void addExtraWhiteList(String host) {
        if (host == null)
            return;

        if (extraWhiteList == null)
            extraWhiteList = new HashSet<>();

        extraWhiteList.add(host);
        dirty = true;
    }

    public String getPrimaryColorHex(Context context) {

        // default color if the theme lookup fails
        int color = 0xFFD64000;

        try {
            TypedValue typedValue = new TypedValue();
            final int[] colorAttr = new int[]{R.attr.colorPrimary};
            TypedArray a = context.obtainStyledAttributes(typedValue.data, colorAttr);
            color = a.getColor(0, 0);
            a.recycle();
        } catch (Exception e) {
        }

        // toHexString prints all eight ARGB digits for an opaque color, so the default 0xFFD64000
        // gives "#ffd64000". It drops leading zeros, so the 0 fallback of getColor gives "#0".
        return "#" + Integer.toHexString(color);

    }

    public final Set<String> getWhiteLinkUrls() {
        if (whiteLinkUrls != null && whiteLinkUrls.size() > 0) {
            return whiteLinkUrls;
        }
        String[] whiteLinkUrlsArray = null;
        Context applicationContext = context;
        if (applicationContext == null) {
            // Falls back to the application context from SourcingBase when setContext was never
            // called.
            applicationContext = SourcingBase.getInstance().getApplicationContext();;
        }
        if (applicationContext != null) {
            whiteLinkUrlsArray = applicationContext.getResources().getStringArray(R.array.white_link_url);
        }
        if (whiteLinkUrlsArray != null) {
            whiteLinkUrls = new HashSet<>(whiteLinkUrlsArray.length);
            whiteLinkUrls.addAll(Arrays.asList(whiteLinkUrlsArray));
        }
        if (whiteLinkUrls == null) {
            whiteLinkUrls = Collections.emptySet();
        }
        return whiteLinkUrls;
    }

    /**
     * For example, auth "img.shop.example" with domain "shop.example" passes through the dot
     * suffix, while "badshop.example" fails. Only the exact comparison ignores case; the suffix
     * check is case-sensitive.
     */
    public static boolean matchesDomain(String auth, String domain) {
        return !TextUtils.isEmpty(auth) &&
                (auth.equalsIgnoreCase(domain) || auth.endsWith("." + domain));
    }

    /**
     * Returns the value for the first key that appears anywhere in the URL as a substring; when
     * several keys match, the winner depends on HashMap iteration order. A value that is empty or
     * lacks an "http" prefix is replaced by DEFAULT_DOMAIN. No match, or no map at all, gives
     * null.
     */
    public String getMappedDomain(String url) {
        if (url == null || domainMap == null)
            return null;

        Set<String> keys = domainMap.keySet();
        String host = null;
        for (String key : keys) {
            if (url.contains(key)) {
                host = key;
                break;
            }
        }

        if (!TextUtils.isEmpty(host)) {
            String mappedDomain = domainMap.get(host);
            if (TextUtils.isEmpty(mappedDomain))
                return DEFAULT_DOMAIN;

            if (!mappedDomain.startsWith("http"))
                return DEFAULT_DOMAIN;

            return mappedDomain;
        }
        return null;
    }

    public synchronized HashSet<String> getWhiteList() {
        if (!loaded) {
            // On the first call the persisted list is loaded and passed to setWhiteList, which
            // writes it back and sets dirty. If storage is empty, setWhiteList returns early and
            // loaded is set here instead.
            HashSet<String> domains = loadWhiteListFromStorage();
            setWhiteList(domains);
            loaded = true;
        }

        boolean needChange = dirty || cachedWhiteList == null;
        if (!needChange) {

            Set<String> originalWhiteList = getWhiteLinkUrls();
            if (cachedWhiteList != null && originalWhiteList != null) {
                int caculatedSize = cachedWhiteList.size();
                int currentSize = originalWhiteList.size();

                // Rebuilds even when clean if the bundled set is now larger. For example, a cache
                // built with 0 entries while no context was available is rebuilt once the array
                // yields 5.
                needChange = caculatedSize < currentSize;
            }
        }

        if (needChange) {
            HashSet<String> domains = new HashSet<>();
            Set<String> originalWhiteList = getWhiteLinkUrls();
            if (originalWhiteList != null) {
                if (originalWhiteList.size() > 0) {
                    domains.addAll(originalWhiteList);
                }
            }
            if (savedWhiteList != null) {
                domains.addAll(savedWhiteList);
            }
            if (extraWhiteList != null) {
                domains.addAll(extraWhiteList);
            }

            cachedWhiteList = domains;
            dirty = false;
        }
        // Returns the cached set itself, so every caller shares one instance.
        return cachedWhiteList;
    }

    public void setContext(Context context) {
        if (context == null)
            return;

        // Marking dirty forces a rebuild, but a whiteLinkUrls that already holds entries is not
        // reread from the new context.
        this.context = context;
        this.dirty = true;
    }

    @Deprecated
    public boolean isInWhiteList(String domain) {
        return matchesWhiteList(domain, getWhiteList());
    }

    /**
     * A null or empty list argument is replaced by the merged whitelist. The method then scans
     * every entry linearly with matchesDomain.
     */
    public final boolean matchesWhiteList(String authority, HashSet<String> whiteList) {
        if (whiteList == null || whiteList.isEmpty()) {
            whiteList = getWhiteList();
        }
        if (whiteList.isEmpty()) {
            return false;
        }
        for (String white : whiteList) {
            if (matchesDomain(authority, white)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Deprecated
    public boolean isUrlAllowed(String url) {

        if (TextUtils.isEmpty(url))
            return false;

        // Bundled asset pages under this prefix, without dot segments, pass without any host check.
        if (url.startsWith("file:///android_asset/www/") && !url.contains("..")
                && !url.toLowerCase(Locale.ENGLISH).contains("%2e"))
            return true;

        try {
            if (url.startsWith("//"))
                url = "https:" + url;

            if (!url.toLowerCase(Locale.ENGLISH).startsWith("http"))
                return false;

            URI uri = new URI(url);

            if (uri.getAuthority() != null && uri.getAuthority().contains("@"))
                return false;

            // A URI without a host gives null, which matchesDomain treats as no match.
            return isInWhiteList(uri.getHost());
        } catch (Exception e) {
            //根本木有比较域名。。。。
            return false;
        }
    }

    /**
     * Returns the input unchanged, as does the Context overload below.
     */
    public String normalizeUrl(String url) {
        return url;

    }

    public String normalizeUrlForContext(Context context, String url) {
        return url;
    }

    // 读取并缓存域名映射表
    public final synchronized HashMap<String, String> getDomainMapping() {
        // Once set, even to an empty map after a missing or unparsable value, the cached map is
        // returned for the life of the instance. Nothing in this class resets it, so later storage
        // changes are not seen.
        if (cachedDomainMapping != null) {
            return cachedDomainMapping;
        }
        String domainMappingString = PreferenceHelper.getStringFromFile(this.context, CONFIG_NAMESPACE, DOMAIN_MAPPING_KEY);
        HashMap<String, String> domainMapping = null;
        if (!TextUtils.isEmpty(domainMappingString)) {
            try {
                domainMapping = JsonMapper.json2HashMap(domainMappingString, String.class, String.class);
            } catch (IOException e) {
                // ignore
            }
        }
        if (domainMapping == null) {
            domainMapping = new HashMap<String, String>();
        }
        cachedDomainMapping = domainMapping;

        return cachedDomainMapping;
    }


    /**
     * 从preferences读取内容，反序列化为HashSet<String>
     */
    public final HashSet<String> loadWhiteListFromStorage() {
        // Expects a JSON array of strings. A missing value, a parse failure, or a null list (whose
        // HashSet copy throws and is caught) each give an empty set.
        String whiteListString = PreferenceHelper.getStringFromFile(this.context, CONFIG_NAMESPACE, WHITE_LIST_KEY);
        if (!TextUtils.isEmpty(whiteListString)) {

            try {
                List<String> whiteList = JsonMapper.string2PojoList(whiteListString, String.class);

                return new HashSet<String>(whiteList);
            } catch (Exception e) {
                // ignore
            }
        }
        return new HashSet<>();
    }

    /**
     * Serialization and write errors are swallowed, so a failed save gives no signal to the
     * caller.
     */
    public final void saveWhiteList(HashSet<String> whiteList) {
        try {
            String whiteListString = JsonMapper.getJsonString(whiteList);

            //put to preferences
            PreferenceHelper.putStringInFile(this.context, CONFIG_NAMESPACE, WHITE_LIST_KEY, whiteListString);
        } catch (Exception ignored) {

        }
    }

    /**
     * 将域名设置成临时白名单并保存
     */
    public void setWhiteList(Collection<String> hostSet) {
        // Null or empty input returns without change, so this method cannot clear the saved list.
        // Otherwise the saved set is replaced rather than merged, then persisted.
        if (hostSet == null || hostSet.isEmpty())
            return;

        if (savedWhiteList == null)
            savedWhiteList = new HashSet<>();
        else
            savedWhiteList.clear();


        savedWhiteList.addAll(hostSet);
        loaded = true;

        saveWhiteList(savedWhiteList);
        dirty = true;
    }

    /**
     * 设置对应unify映射表，source为数组，如果不包含的话那都是不用unify
     */
    public void setDomainMapping(Collection<String> source) {
        // Null or empty input removes the mapping, so getMappedDomain returns null. Otherwise
        // every entry maps to DEFAULT_DOMAIN, so any URL containing one of them maps to
        // DEFAULT_DOMAIN.
        if (source == null) {
            domainMap = null;
            return;
        }

        int size = source.size();
        if (size == 0) {
            domainMap = null;
            return;
        }

        HashMap<String, String> target = new HashMap<>(size);
        for (String string : source) {
            target.put(string, DEFAULT_DOMAIN);
        }
        domainMap = target;
    }

    /**
     * isUrlAllowed and matchesWhiteList do not read this flag; only isEnabled exposes it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
