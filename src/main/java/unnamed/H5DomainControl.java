/*
 * Decides, by matching each URL against a regular expression, whether it belongs to the aliDomain
 * set, a third-party site list, a third-party payment list, a switch-network page list or a list
 * where URL interception is turned off. Each regex starts as a built-in default and can be
 * replaced by JSON config text delivered through OrangeConfig. initConfig reads the current text,
 * registers for updates and passes every text to updateFromConfig. updateFromConfig stores the new
 * regex strings and clears their compiled Patterns, and each is* check recompiles its Pattern
 * lazily under the instance lock on its next call. The same config also supplies JSON-array lists
 * for pre-connect hosts, a pre-connect blacklist and external jump schemes, while the enabled flag
 * acts as a kill switch that forces fixed answers from several checks.
 */
package unnamed;

import android.text.TextUtils;

import android.nirvana.core.async.TaskFactory;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;

/**
 * 通过 Orange 远程下发配置进行域名控制
 * config 数据结构:
 * {
 *  "aliDomain":"^(https?:)?\\/\\/(([^/\\?#]+\\.)*((taobao|tmall|juhuasuan)\\.com|(taobao|alipay)\\.hk)([?#/].*)?)$",
 *  "thirdPartyDomain":"xxxx"
 * }
 */
public class H5DomainControl {

    /**
     * Default for aliDomain, built in this shape: an optional http or https scheme or a
     * scheme-relative //, then any number of subdomain labels, then one of the listed hosts, then
     * either nothing or a part starting with /, ? or #. It is anchored at both ends and
     * isAliDomain uses matches(), so the whole URL must fit. A listed host followed by more host
     * text, such as a listed host with .example appended, fails, because the next character must
     * be /, ? or #.
     */
    public static final String DEFAULT_ALI_DOMAIN_REGEX =
            "^(https?:)?\\/\\/(([^/\\?#]+\\.)*((taobao|tmall|juhuasuan|xiami|amap|taobaocdn|alipay|etao|alibaba|aliyun|alimama|weibo" +
                    "|tanx|laiwang|alicdn|mmstat|yunos|alibaba-inc|alitrip|aliloan|kanbox|wirlesshare|dingtalk" +
                    "|alimei|cnzz|kuaidadi|autonavi|m\\.yintai|polyinno|spdyidea|h5util|h5tool|5945i|miaostreet|1688|cainiao|taohua|m\\.dfkhgj|m\\.edcdfg|liangxinyao|taopiaopiao|fliggy|feizhu|mashangfangxin|youku|im\\.alisoft|aliexpress|baba-blog|accio)\\.com|" +
                    "(tb|tbcdn|weibo|mashort|mybank|ba\\.ugame\\.uc|game\\.uc|feizhu|xiaoman)\\.cn|(fastidea|juzone)\\.(me|cc)|lwurl\\.to|(taobao|alipay|cnzz|fliggy|feizhu)\\.net|tdd\\.la" +
                    "|yao\\.95095\\.com|(tmall|alipay|fliggy)\\.hk|ahd\\.so|atb\\.so|mshare\\.cc|juhs\\.me" +
                    "|xianyu\\.mobi|ynuf\\.aliapp\\.org)([?#/].*)?)$";


    /**
     * Default for disableUrlInterceptDomain, used by isDisableUrlIntercept: it matches one host
     * and any of its subdomains, in the same anchored shape as DEFAULT_ALI_DOMAIN_REGEX.
     */
    public static final String AI_ALIMEBOT_REGEX =
            "^((https?:)?\\/\\/([^/\\?#]+\\.)*((ai\\.alimebot\\.alibaba)\\.com)([?#/].*)?)$";

    /**
     * Switch-page default when isBuyerApp is true; getDefaultSwitchPageRegex chooses among this
     * constant and the next two.
     */
    public static final String SALE_ALIBABA_REGEX =
            "^((https?:)?\\/\\/([^/\\?#]+\\.)*(sale\\.alibaba\\.com)([?#/].*)?)$";

    /**
     * Switch-page default when isAccioApp is true and isBuyerApp is false.
     */
    public static final String ACCIO_REGEX =
            "^((https?:)?\\/\\/([^/\\?#]+\\.)*(accio\\.com)([?#/].*)?)$";


    /**
     * Switch-page default for every other app flavor.
     */
    public static final String AIR_ALIBABA_REGEX =
            "^((https?:)?\\/\\/([^/\\?#]+\\.)*(air\\.alibaba\\.com)([?#/].*)?)$";

    /**
     * Default pre-connect list as JSON array text holding one host; the single quotes parse
     * because the org.json tokenizer accepts single-quoted strings.
     */
    public static final String DEFAULT_PRE_BUILD_DOMAINS = "['s.alicdn.com']";

    public static final String LOG_TAG = "H5DomainControl";

    /**
     * Also the OrangeConfig namespace that initConfig reads, and the same text as the namespace
     * the listener filters on.
     */
    public static final String LOG_TAG_ALT = "H5DomainControl";

    /**
     * JSON keys read by updateFromConfig; a key that is absent or empty leaves the matching field
     * as it was.
     */
    public static final String KEY_ALI_DOMAIN = "aliDomain";

    public static final String KEY_THIRD_PARTY_DOMAIN = "thirdPartyDomain";

    // 第三方支付域名
    public static final String KEY_THIRD_PARTY_PAYMENT_DOMAIN = "thirdPartyPaymentDomain";

    /**
     * Config key whose value becomes disableUrlInterceptDomain.
     */
    public static final String KEY_TARGET_BLANK_FORBID_DOMAIN = "TargetBlankForbidDomain";

    public static final String KEY_SWITCH_ALI_NETWORK_PAGE = "switchAliNetworkPage";

    /**
     * Its value is JSON array text of hosts, parsed lazily by getPreBuildConnectDomains.
     */
    public static final String KEY_HYBRID_PRE_BUILD_CONNECT_DOMAIN = "hybridPreBuildConnectDomain";

    /**
     * Its value is a JSON array of suffixes, which isPreBuildConnectBlackDomain tests with
     * endsWith.
     */
    public static final String KEY_HYBRID_PRE_BUILD_CONNECT_BLACK_DOMAIN = "hybridPreBuildConnectBlackDomain";

    /**
     * Its value is a JSON array of whole-URL values compared by matchesExternalJumpScheme; an
     * entry "*" matches any non-empty URL.
     */
    public static final String KEY_EXTERNAL_JUMP_SCHEMES = "externalJumpSchemes";

    public static final String DEFAULT_THIRD_PARTY_DOMAIN_REGEX = SourcingBase.getInstance().getRuntimeContext().isAccioApp() ? "^(https?:)?/+(?:[?#/].*)?$" :

            "^((https?:)?\\/\\/([^/\\?#]+\\.)*((5317wan|guahao|wrating|alipayobjects|(hft|\\w+app)\\.evergrande|jmt\\.wxcsgd|mpay\\.cx580|mt\\.locojoy|cpa1\\.locojoy|miiee|imaijia|taobao\\.hk515|a2s\\.mlt01" +
                    "|antfortune|cyouhui|aigou1688|wshang|jiyoujia|guoguo-app|alicar\\.api\\.qcds|rp-h5\\.xiaojukeji|wuxianhaibao|haibaoyl|dashi-img\\.b0\\.upaiyun|tmshare123" +
                    "|tbshare123|m\\.xiwanglife|m\\.10010|www\\.yinyangsiji|10101111|njibhu|nghmesc|dongting|ali-jk|e22a|b0wr|b1za|b1wr|b1wv|b1ww|b1yp|b1yq|b1yr" +
                    "|qqwewew|sdfscx|tyututy|nnjioko|xdrcftv|yukhj|zmnxbc|qazdsa|chuxingyuyue|alizhaopin|asczwa|aliplus|tiaolm|xiaoly|youtube" +
                    "|officeapps\\.live|businessinsider|digitaltrends|finchannel|industryinsight-magazine|strategyr|electronicsweekly|bhg|wwd|fashionbeans" +
                    "|wecosmoprof|secured-by-ingenico|euromonitor|stylecaster|autonews|ecnmag|electropages|telecomstechnews|indiatimes|plasticsnews" +
                    "|rubbernews|telecoms|globalbizcircle|marketresearch|apparelmag|furnituretoday|stitchfix|equipmentworld|beveragedaily|bevsource" +
                    "|packworld|packagingstrategies|energylivenews|theeverygirl|engineering|designboom|technavio|housebeautiful|techcrunch|aliyuncs" +
                    "|westernunion|gcsip|trustly|sofort|payu|adyen|metrobankdirect|rcbconlinebanking|unionbankph|bangkokbank|krungsriepayment" +
                    "|ktbnetbank|grab|digitalexpo|freightos|shopify|myshopify|cardinalcommerce|ebay|finicity|xinzhibang168|eventpack|paypal|alibabacocreate" +
                    ")\\.com|air\\.alibaba\\.com\\/apps\\/alimsc\\/mobile-cashier-v2\\/3d-post\\.html|(girogate|girogate|giropay|girogate|r\\.girogate|r2\\.girogate|r3\\.girogate)\\.de" +
                    "|(f2rq3|f2rq3-c)\\.app\\.goo\\.gl|(newelectronics|packagingnews)\\.co\\.uk|trends\\.jewelry|(h5\\.edaijia|beta\\.library\\.sh|web\\.chelaile\\.net" +
                    "|hbjg\\.premier-tech|gsactivity\\.diditaxi\\.com|www\\.net|ban-ma|sm)\\.cn" +
                    "|(aliplay|ali\\.hk515|h\\.online-metrix)\\.net|tmall\\.pp\\.cc|fxm\\.so|sao\\.so\\/t|(taobao|consumerreports)\\.org" +
                    "|whowhatwear\\.com\\.au|kabbage\\.io|(cbP|P65Warnings\\.ca)\\.gov|europa\\.eu|przelewy24\\.pl|(girogate|bancontact\\.girogate)\\.be" +
                    "|(bpi\\.com|dragonpay|metrobank\\.com)\\.ph|scb\\.co\\.th|onlinepayment\\.com\\.my|shangzhibo\\.tv|((ordercs|h5-openapi)\\.ele" +
                    "|ordercs\\.beta\\.elenet|sjtm|tmxz)\\.me|login\\.sina\\.com\\.cn\\/sso\\/login\\.php)([?#/].*)?)$";


    /**
     * The test is negated here: the host list applies when isAccioApp is false, and the host-less
     * pattern, which matches no URL that has a host, applies when it is true. Like the value
     * above, this is fixed when the class is initialized.
     */
    public static final String DEFAULT_THIRD_PARTY_PAYMENT_REGEX = !SourcingBase.getInstance().getRuntimeContext().isAccioApp() ? (
            "^((https?:)?\\/\\/([^/\\?#]+\\.)*(" +
                    "(trustly|sofort|payu|adyen|metrobankdirect|rcbconlinebanking|unionbankph|bangkokbank|ktbnetbank" +
                    "|grab|krungsriepayment|cardinalcommerce)\\.com" +
                    "|air\\.alibaba\\.com\\/apps\\/alimsc\\/mobile-cashier-v2\\/3d-post\\.html" +
                    "|(girogate|girogate|giropay|girogate|r\\.girogate|r2\\.girogate|r3\\.girogate)\\.de|przelewy24\\.pl" +
                    "|(girogate|bancontact\\.girogate)\\.be" +
                    "|(bpi\\.com|dragonpay|metrobank\\.com)\\.ph" +
                    "|onlinepayment\\.com\\.my" +
                    "|scb\\.co\\.th" +
                    ")([?#/].*)?)$") : "^(https?:)?/+(?:[?#/].*)?$";

    // 匹配 IPv4 地址的正则表达式模式
    public static final Pattern IP_ADDRESS_PATTERN =
            Pattern.compile(
                    "^https?://\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d+)?([/?#].*)?$");

    // ALI_DOMAIN
    public String aliDomain = null;
    /**
     * Compiled form of aliDomain. Null means either not yet compiled or cleared by
     * updateFromConfig, and isAliDomain rebuilds it under the instance lock. The same
     * string-and-Pattern pairing and the same reset rule hold for the four pairs below.
     */
    public Pattern aliDomainPattern = null;

    public String thirdPartyDomain = null;
    public Pattern thirdPartyDomainPattern = null;

    // 第三方支付域名
    public String thirdPartyPaymentDomain = null;
    public Pattern thirdPartyPaymentDomainPattern = null;

    /**
     * Regex for URLs on which isDisableUrlIntercept returns true; it defaults to
     * AI_ALIMEBOT_REGEX.
     */
    public String disableUrlInterceptDomain = null;
    public Pattern disableUrlInterceptDomainPattern = null;

    /**
     * Regex for isSwitchAliNetworkPage; it defaults to getDefaultSwitchPageRegex.
     */
    public String switchAliNetworkPage = null;
    public Pattern switchAliNetworkPagePattern = null;

    /**
     * Raw JSON array text. preBuildConnectDomainList is its parsed form, built on demand and set
     * back to null whenever this text changes.
     */
    public String preBuildConnectDomains = null;
    public CopyOnWriteArrayList preBuildConnectDomainList = null;

    /**
     * Raw blacklist text. Unlike the pre-connect list, its parsed list is rebuilt at once in
     * updateFromConfig.
     */
    public String preBuildConnectBlackDomains = null;
    public CopyOnWriteArrayList<String> preBuildConnectBlackDomainList = null;

    /**
     * Null until a config supplies externalJumpSchemes, so until then matchesExternalJumpScheme
     * returns false for every URL.
     */
    public CopyOnWriteArrayList<String> externalJumpSchemeList = null;

    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    public static volatile H5DomainControl instance = null;

    // kill switch
    public boolean enabled = true;

    /**
     * Turns the kill switch off. After that, isAliDomain and isSwitchAliNetworkPage return true
     * and isDisableUrlIntercept returns false for every URL.
     */
    public void disable() {
        this.enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    /**
     * The buyer flag is checked first, so if both flags were true the buyer regex would win; any
     * other flavor gets AIR_ALIBABA_REGEX.
     */
    public final String getDefaultSwitchPageRegex() {
        if (SourcingBase.getInstance().getRuntimeContext().isBuyerApp()) {
            return SALE_ALIBABA_REGEX;
        }
        if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()){
            return ACCIO_REGEX;
        }
        return AIR_ALIBABA_REGEX;
    }

    /**
     * Parses preBuildConnectDomains once and caches the list until updateFromConfig clears it.
     * Empty text falls back to the one-host default, and empty entries are skipped. If the text is
     * not a valid JSON array, the error is logged, null is returned, and the parse runs again on
     * the next call.
     */
    public List<String> getPreBuildConnectDomains() {
        if (preBuildConnectDomainList == null) {
            try {
                if (TextUtils.isEmpty(preBuildConnectDomains)) {
                    preBuildConnectDomains = DEFAULT_PRE_BUILD_DOMAINS;
                }
                // The list is filled completely before it is assigned to the field, so readers
                // never see a half-built list.
                CopyOnWriteArrayList result = new CopyOnWriteArrayList();
                JSONArray ja = new JSONArray(preBuildConnectDomains);
                for (int i = 0; i < ja.length(); i++) {
                    String str = ja.getString(i);
                    if (!TextUtils.isEmpty(str)) {
                        result.add(str);
                    }
                }
                preBuildConnectDomainList = result;
                Logger4.info(LOG_TAG, "getPreBuildConnectDomains, " + preBuildConnectDomains);
            } catch (Exception e) {
                Logger4.info(LOG_TAG, "[getPreBuildConnectDomains] error");
            }
        }
        return preBuildConnectDomainList;
    }
    /**
     * 应用配置
     */
    public static void applyConfig(H5DomainControl domainControl, String config) {
        // Static entry point used by the OrangeConfig listener in initConfig; it passes the text
        // unchanged to updateFromConfig.
        domainControl.updateFromConfig(config);
    }

    /**
     * Lazy singleton with double-checked locking on the class object. Creating the instance loads
     * no config: initConfig or initAsync must run for remote values to apply, and until then every
     * check uses its built-in default.
     */
    public static H5DomainControl getInstance() {
        if (instance == null) {
            synchronized (H5DomainControl.class) {
                if (instance == null) {
                    instance = new H5DomainControl();
                }
            }
        }
        return instance;
    }

    /**
     * 更新 config
     */
    public final void updateFromConfig(String config) {
        // Null or empty text is ignored, so every current value stays.
        if (TextUtils.isEmpty(config)) {
            Logger4.info(LOG_TAG, "Config is null");
            return;
        }

        try {
            JSONObject json = null;
            try {
                // Every backslash is doubled before parsing, so a regex written in the config with
                // single backslashes survives JSON unescaping. For example, config text \. becomes
                // \\. and decodes back to \., so config regexes must use single backslashes.
                json = JSON.parseObject(config.replaceAll("\\\\", "\\\\\\\\"));
            } catch (Exception e) {
                Logger4.info(LOG_TAG, "config syntax is error");
            }
            // A parse failure or a null result leaves every field as it was.
            if (json == null) {
                return;
            }

            // getString returns null for a missing key. Each value below is applied only when
            // non-empty, so a config that omits a key keeps the earlier value or the default.
            String aliDomain = json.getString(KEY_ALI_DOMAIN);
            String thirdPartyDomain = json.getString(KEY_THIRD_PARTY_DOMAIN);
            String thirdPartyPaymentDomain = json.getString(KEY_THIRD_PARTY_PAYMENT_DOMAIN);
            String disableUrlInterceptDomain = json.getString(KEY_TARGET_BLANK_FORBID_DOMAIN);
            String switchAliNetworkPage = json.getString(KEY_SWITCH_ALI_NETWORK_PAGE);
            String preBuildConnectDomains = json.getString(KEY_HYBRID_PRE_BUILD_CONNECT_DOMAIN); // 提前建联的域名列表
            String preBuildConnectBlackDomains = json.getString(KEY_HYBRID_PRE_BUILD_CONNECT_BLACK_DOMAIN); // 针对 预建联 进行的黑名单拦截，以 end_with 拦截。
            String externalJumpSchemes = json.getString(KEY_EXTERNAL_JUMP_SCHEMES);

            if (!TextUtils.isEmpty(aliDomain)) {
                Logger4.info(LOG_TAG, "update aliDomain from orange: " + aliDomain);
                // The string and its cleared Pattern change together under the lock the is* checks
                // use for compiling. A null Pattern forces the next check to recompile from the
                // new string.
                synchronized (this) {
                    this.aliDomain = aliDomain;
                    aliDomainPattern = null;
                }
            }

            if (!TextUtils.isEmpty(thirdPartyDomain)) {
                Logger4.info(
                        LOG_TAG, "update thirdPartyDomain from orange: " + thirdPartyDomain);
                synchronized (this) {
                    this.thirdPartyDomain = thirdPartyDomain;
                    thirdPartyDomainPattern = null;
                }
            }

            if (!TextUtils.isEmpty(thirdPartyPaymentDomain)) {
                Logger4.info(
                        LOG_TAG,
                        "update thirdPartyPaymentDomain from orange: " + thirdPartyPaymentDomain);
                synchronized (this) {
                    this.thirdPartyPaymentDomain = thirdPartyPaymentDomain;
                    thirdPartyPaymentDomainPattern = null;
                }
            }

            if (!TextUtils.isEmpty(disableUrlInterceptDomain)) {
                Logger4.info(
                        LOG_TAG,
                        "update disableUrlInterceptDomain from orange: "
                                + disableUrlInterceptDomain);
                synchronized (this) {
                    this.disableUrlInterceptDomain = disableUrlInterceptDomain;
                    disableUrlInterceptDomainPattern = null;
                }
            }
            if (!TextUtils.isEmpty(switchAliNetworkPage)) {
                Logger4.info(
                        LOG_TAG,
                        "update switchAliNetworkPage from orange: "
                                + switchAliNetworkPage);
                synchronized (this) {
                    this.switchAliNetworkPage = switchAliNetworkPage;
                    switchAliNetworkPagePattern = null;
                }
            }
            if (!TextUtils.isEmpty(preBuildConnectDomains)) {
                Logger4.info(LOG_TAG, "update preBuildConnectDomains from orange: " + preBuildConnectDomains);
                // Only the raw text is stored here. Clearing the list makes
                // getPreBuildConnectDomains parse the new text on its next call.
                this.preBuildConnectDomains = preBuildConnectDomains;
                preBuildConnectDomainList = null;
            }
            if (!TextUtils.isEmpty(preBuildConnectBlackDomains)) {
                Logger4.info("H5DomainControl", "update mPreBuildConnectBlackDomains from orange: " + preBuildConnectBlackDomains);
                this.preBuildConnectBlackDomains = preBuildConnectBlackDomains;
                // Parsed at once. If the text is not a JSON array, the parser returns null and the
                // blacklist stops matching, while the raw text keeps the new value.
                preBuildConnectBlackDomainList = parsePreBuildConnectBlackDomains(preBuildConnectBlackDomains);
            }

            if (!TextUtils.isEmpty(externalJumpSchemes)) {
                Logger4.info("H5DomainControl", "update externalJumpSchemes from orange: " + externalJumpSchemes);
                // Replaces the whole list. Invalid JSON leaves it null, so afterwards no URL
                // matches.
                this.externalJumpSchemeList = parseExternalJumpSchemes(externalJumpSchemes);
            }
        } catch (Exception e) {
            // Any other failure is logged. Keys handled before the failure stay applied, since
            // each key is processed in turn.
            Logger4.error(LOG_TAG, e.toString());
        }
    }


    /**
     * 异步初始化配置
     */
    public void initAsync() {
        // Runs initConfig as a job on the default background queue and returns at once; the checks
        // use their defaults until the job has read the config.
        TaskFactory.forJob(() -> {
            initConfig();
            return null;
        }).runOn(ExecutorHolder.getDefaultQueue());
    }

    /**
     * Reads the namespace's current config text first, then registers a listener that reapplies
     * the full text whenever that namespace changes, and finally applies the text read first. An
     * empty current text is ignored by updateFromConfig, which leaves the defaults in place.
     */
    public final void initConfig() {
        //先读取当前配置
        String defaultConfig = OrangeConfig.getInstance().getCustomConfig(LOG_TAG_ALT, "");
        //创建 listener
        OConfigListener listener =
                new OConfigListener() {
                    @Override
                    public void onConfigUpdate(String namespace, Map<String, String> args) {
                        // Filters on the namespace and re-reads the whole config instead of using
                        // args, so each update is applied from the complete current text.
                        if (TextUtils.equals("H5DomainControl", namespace)) {
                            applyConfig(
                                    H5DomainControl.this,
                                    OrangeConfig.getInstance().getCustomConfig(namespace, ""));
                        }
                    }
                };

        OrangeConfig.getInstance()
                .registerListener(
                        new String[] {"H5DomainControl"}, listener, false);
        updateFromConfig(defaultConfig);

    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Lets a debug tool force switch pages. This happens only in debug or hook runtimes: it loads
     * a host-control class by name for the buyer or seller flavor, then calls its static
     * getInstance and isEnableH5Host by reflection. Any other flavor, a missing class or method,
     * or a failed call gives false.
     */
    public final boolean isH5HostEnabled(){
        if (!SourcingBase.getInstance().getRuntimeContext().isDebugOrHook()) {
            return false;
        }
        String engineClassName = "";
        if (SourcingBase.getInstance().getRuntimeContext().isBuyerApp()) {
            engineClassName = "com.alibaba.debug.webview.switchpre.H5HostControl";
        } else if (SourcingBase.getInstance().getRuntimeContext().isSellerApp()) {
            engineClassName = "com.alibaba.icbu.supplier.debug.h5.switchpre.H5HostControl";
        }
        if (TextUtils.isEmpty(engineClassName)) {
            return false;
        }
        try {
            Class<?> clazz =
                    Class.forName(engineClassName);
            // invoke(null) makes the static call, and its result is the receiver for
            // isEnableH5Host.
            Object instance = clazz.getMethod("getInstance").invoke(null);
            Boolean enable = (Boolean) clazz.getMethod("isEnableH5Host").invoke(instance);
            if (enable) {
                Logger4.debug(LOG_TAG_ALT, "H5 Host is enabled." );
                return true;
            }
            Logger4.debug(LOG_TAG_ALT, "H5 Host is disabled." );
        } catch (ClassNotFoundException
                 | NoSuchMethodException
                 | IllegalAccessException
                 | InvocationTargetException ignored) {
        }
        return false;
    }

    /**
     * Compares the whole URL, ignoring case, for exact equality with each entry, so it is not a
     * prefix test. With entries ["tel:"], the URL "TEL:" matches but "tel:123" does not. An entry
     * "*" accepts any non-empty URL.
     */
    public boolean matchesExternalJumpScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (this.externalJumpSchemeList == null || this.externalJumpSchemeList.isEmpty()) {
            return false;
        }
        if (this.externalJumpSchemeList.contains("*")) {
            return true;
        }

        final String lowerCaseUrl = url.toLowerCase();
        for (String scheme : this.externalJumpSchemeList) {
            if (lowerCaseUrl.equals(scheme.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns JSON array text into a list of its non-empty entries. Empty text gives null, and
     * invalid JSON is logged and also gives null.
     */
    public final CopyOnWriteArrayList<String> parseExternalJumpSchemes(String externalJumpSchemes) {
        if (TextUtils.isEmpty(externalJumpSchemes)) {
            return null;
        }

        try {
            CopyOnWriteArrayList<String> result = new CopyOnWriteArrayList<>();
            JSONArray jsonArray = new JSONArray(externalJumpSchemes);
            for (int i = 0; i < jsonArray.length(); i++) {
                String scheme = jsonArray.getString(i);
                if (!TextUtils.isEmpty(scheme)) {
                    result.add(scheme);
                }
            }
            return result;
        } catch (Exception e) {
            Logger4.error(LOG_TAG_ALT, "parseExternalJumpSchemes error: " + e.getMessage());
            return null;
        }
    }



    /**
     * Same parsing as parseExternalJumpSchemes, except that errors are not logged.
     */
    public final CopyOnWriteArrayList<String> parsePreBuildConnectBlackDomains(String preBuildConnectBlackDomains) {
        if (TextUtils.isEmpty(preBuildConnectBlackDomains)) {
            return null;
        }
        try {
            CopyOnWriteArrayList<String> result = new CopyOnWriteArrayList<>();
            JSONArray jsonArray = new JSONArray(preBuildConnectBlackDomains);
            for (int i = 0; i < jsonArray.length(); i++) {
                String domain = jsonArray.getString(i);
                if (!TextUtils.isEmpty(domain)) {
                    result.add(domain);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }


    public boolean isPreBuildConnectBlackDomain(String url) {
        if (this.preBuildConnectBlackDomainList != null && this.preBuildConnectBlackDomainList.size() > 0) {
            String endBlack = this.preBuildConnectBlackDomainList.stream().filter(blk -> {
                if (TextUtils.isEmpty(blk)) {
                    return false;
                }
                return url.endsWith(blk);
            }).findFirst().orElse(null);
            return endBlack != null;
        }
        return false;
    }

    public final boolean isIpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Matcher m = IP_ADDRESS_PATTERN.matcher(url);
        return m.matches();
  }

    /**
     * Order matters here: the debug host override and then the kill switch both return true before
     * the URL is examined, so even an empty URL gives true in those cases.
     */
    public boolean isSwitchAliNetworkPage(String url) {
        if (isH5HostEnabled()){
            return true;
        }
        if (!this.enabled) {
            return true;
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Compiles lazily under the instance lock so it pairs correctly with updateFromConfig. An
        // empty string is replaced by the flavor default, which is written back to the field.
        synchronized (this) {
            if (switchAliNetworkPagePattern == null) {
                try {
                    if (TextUtils.isEmpty(switchAliNetworkPage)) {
                        switchAliNetworkPage = getDefaultSwitchPageRegex();
                    }
                    switchAliNetworkPagePattern =
                            Pattern.compile(switchAliNetworkPage, Pattern.CASE_INSENSITIVE);
                    Logger4.info(
                            LOG_TAG,
                            "compile pattern mSwitchAliNetworkPagePatternStr rule, "
                                    + switchAliNetworkPage);
                } catch (PatternSyntaxException pse) {
                    // A bad regex leaves the Pattern null, so this call and later ones return
                    // false, and each of them tries to compile again.
                    Logger4.info(LOG_TAG, "PatternSyntaxException pattern:" + pse.getMessage());
                }
            }
        }
        try {
            // The null check covers a regex that failed to compile.
            if (switchAliNetworkPagePattern == null) {
                return false;
            }
            Matcher matcher = switchAliNetworkPagePattern.matcher(url);
            // matches() requires the whole URL to fit the regex, not just a part of it.
            return matcher.matches();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * With the kill switch off this returns false, the opposite of isAliDomain and
     * isSwitchAliNetworkPage. The Pattern is built lazily in the same way, with AI_ALIMEBOT_REGEX
     * as the default.
     */
    public boolean isDisableUrlIntercept(String url) {
        if (!this.enabled) {
            return false;
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        synchronized (this) {
            if (disableUrlInterceptDomainPattern == null) {
                try {
                    if (TextUtils.isEmpty(disableUrlInterceptDomain)) {
                        disableUrlInterceptDomain = AI_ALIMEBOT_REGEX;
                    }
                    disableUrlInterceptDomainPattern =
                            Pattern.compile(disableUrlInterceptDomain, Pattern.CASE_INSENSITIVE);
                    Logger4.info(
                            LOG_TAG,
                            "compile pattern mDisableUrlInterceptDomainPattern rule, "
                                    + disableUrlInterceptDomain);
                } catch (PatternSyntaxException pse) {
                    Logger4.info(LOG_TAG, "PatternSyntaxException pattern:" + pse.getMessage());
                }
            }
        }
        try {
            if (disableUrlInterceptDomainPattern == null) {
                return false;
            }
            Matcher matcher = disableUrlInterceptDomainPattern.matcher(url);
            return matcher.matches();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * When isAccioApp is true, any URL that isAliDomain accepts is excluded first. Because
     * isAliDomain accepts every URL while the kill switch is off, this method then returns false
     * for every URL. In all other cases the URL must fully match the payment regex, which is
     * compiled lazily from the config or the flavor default.
     */
    public boolean isThirdPartyPaymentDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (SourcingBase.getInstance().getRuntimeContext().isAccioApp() && isAliDomain(url)) {
            return false;
        }

        synchronized (this) {
            if (thirdPartyPaymentDomainPattern == null) {
                try {
                    if (TextUtils.isEmpty(thirdPartyPaymentDomain)) {
                        thirdPartyPaymentDomain =
                                DEFAULT_THIRD_PARTY_PAYMENT_REGEX;
                    }
                    thirdPartyPaymentDomainPattern =
                            Pattern.compile(thirdPartyPaymentDomain, Pattern.CASE_INSENSITIVE);
                    Logger4.info(
                            LOG_TAG,
                            "compile pattern mThirdPartyPaymentDomainPattern rule, "
                                    + thirdPartyPaymentDomain);
                } catch (PatternSyntaxException pse) {
                    Logger4.info(LOG_TAG, "PatternSyntaxException pattern:" + pse.getMessage());
                }
            }
        }

        try {
            if (thirdPartyPaymentDomainPattern == null) {
                return false;
            }
            Matcher matcher = thirdPartyPaymentDomainPattern.matcher(url);
            return matcher.matches();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Same flow as isThirdPartyPaymentDomain, using thirdPartyDomain and
     * DEFAULT_THIRD_PARTY_DOMAIN_REGEX instead.
     */
    public boolean isThirdPartyDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (SourcingBase.getInstance().getRuntimeContext().isAccioApp() && isAliDomain(url)) {
            return false;
        }
        synchronized (this) {
            if (thirdPartyDomainPattern == null) {
                try {
                    if (TextUtils.isEmpty(thirdPartyDomain)) {
                        thirdPartyDomain = DEFAULT_THIRD_PARTY_DOMAIN_REGEX;
                    }
                    thirdPartyDomainPattern =
                            Pattern.compile(thirdPartyDomain, Pattern.CASE_INSENSITIVE);
                    Logger4.info(
                            LOG_TAG,
                            "compile pattern mThirdPartyDomainPattern rule, "
                                    + thirdPartyDomain);
                } catch (PatternSyntaxException pse) {
                    Logger4.info(LOG_TAG, "PatternSyntaxException pattern:" + pse.getMessage());
                }
            }
        }
        try {
            if (thirdPartyDomainPattern == null) {
                return false;
            }
            Matcher matcher = thirdPartyDomainPattern.matcher(url);
            return matcher.matches();
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isAliDomain(String url) {
        if (!enabled) {
            // 功能被关闭时，所有域名都视为阿里域名
            return true;
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // In debug or hook runtimes, a plain IPv4 http or https URL counts as an aliDomain URL;
        // this is checked before the regex.
        if (SourcingBase.getInstance().getRuntimeContext().isDebugOrHook() && isIpUrl(url)) {
            return true;
        }
        // An empty aliDomain is replaced by DEFAULT_ALI_DOMAIN_REGEX and written back, so it stays
        // non-empty after the first call.
        synchronized (this) {
            if (aliDomainPattern == null) {
                try {
                    if (TextUtils.isEmpty(aliDomain)) {
                        aliDomain = DEFAULT_ALI_DOMAIN_REGEX;
                    }
                    aliDomainPattern = Pattern.compile(aliDomain, Pattern.CASE_INSENSITIVE);
                    Logger4.info(LOG_TAG, "compile pattern mDomainPattern rule, " + aliDomain);
                } catch (PatternSyntaxException pse) {
                    Logger4.info(LOG_TAG, "PatternSyntaxException pattern:" + pse.getMessage());
                }
            }
        }
        try {
            if (aliDomainPattern == null) {
                return false;
            }
            Matcher matcher = aliDomainPattern.matcher(url);
            return matcher.matches();
        } catch (Exception e) {
        }
        return false;
    }
}
