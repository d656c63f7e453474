/*
 * Builds a scope of language and component id from the runtime context. It fetches the home page
 * config over the API, or reads the copy kept in private shared preferences, and parses either one
 * into an onboarding config for that scope. A successful fetch stores the raw JSON under the
 * scope's key before parsing, so loadCachedConfig finds data only after a fetch for that scope has
 * succeeded. A missing or unsuccessful response, or absent data, yields null, while an
 * MtopException from the API call propagates.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.galnetra.work.home.onboarding.AccioWorkOnboardingApi
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.mtop.MtopException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Repository for Accio Work Onboarding:
 * - Fetches a remote page config JSON from the home config API and parses it into an onboarding plan.
 * - Caches per scope (language + component id)
 *
 * Cache key format: config_v2|{language}|{componentId}
 */
internal class WorkOnboardingRepository(
    private val api: AccioWorkOnboardingApi = DefaultOnboardingApi(),
) {

    fun buildScope(): OnboardingScope {
        val runtimeContext = getSourcingBase().runtimeContext
        var lang = runtimeContext.currentLanguage
        // A blank language falls back to "en", so the request and the cache key never use an empty
        // language.
        if (lang.isBlank()) lang = "en"

        // The component id goes to the parser with the JSON and into the cache key, so the CN app
        // and other apps keep separate cached plans.
        val componentId = if (runtimeContext.isAccioCnApp()) "workOnboardingCNV3" else "workOnboardingV3"
        return OnboardingScope(languageName = lang, componentId = componentId)
    }

    fun loadCachedConfig(scope: OnboardingScope): AccioWorkOnboardingConfig? {
        val cachedJson = getCachedJson(scope) ?: return null
        return OnboardingConfigParser.parseOnboardingPlan(cachedJson, scope.componentId)
    }

    /**
     * Fetch remote onboarding plan.
     */
    @Throws(MtopException::class)
    fun fetchConfig(scope: OnboardingScope): AccioWorkOnboardingConfig? {
        val remoteJson = fetchRemoteJson(scope) ?: return null
        return OnboardingConfigParser.parseOnboardingPlan(remoteJson, scope.componentId)
    }

    @Throws(MtopException::class)
    fun fetchRemoteJson(scope: OnboardingScope): String? {
        val app = getSourcingBase().applicationContext
        val utdid = DeviceUtils.getUtdid(app)
        // Only the device id and the language are sent, and a missing utdid is sent as "unknown".
        val wrapper = api.getHomePageConfig(
            utdid ?: "unknown",
            scope.languageName,
            "android",
        ) ?: return null

        if (!wrapper.isApiSuccess) return null

        val json = wrapper.getDataAsJsonStringByDataKey("data") ?: return null
        // The raw JSON is cached before it is parsed, so a payload that parses to null still
        // replaces the previous cache entry.
        cachePrefs().edit().putString(cacheKey(scope), json).apply()
        return json
    }

    /**
     * Cache key with each scope part URL-encoded.
     */
    fun cacheKey(scope: OnboardingScope): String {
        // Encoding stops a "|" inside a part from shifting the separators; for example, en and
        // workOnboardingV3 give config_v2|en|workOnboardingV3.
        return KEY_PREFIX + "|" + encode2(scope.languageName) + "|" + encode2(scope.componentId)
    }

    fun getCachedJson(scope: OnboardingScope): String? {
        return cachePrefs().getString(cacheKey(scope), null)
    }

    fun cachePrefs(): SharedPreferences {
        return getSourcingBase().applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getSourcingBase(): SourcingBase = SourcingBase.getInstance()

    private companion object {
        const val PREFS_NAME = "accio_work_onboarding_query_cache"
        const val KEY_PREFIX = "config_v2"

        fun encode2(value: String): String {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
        }
    }
}
