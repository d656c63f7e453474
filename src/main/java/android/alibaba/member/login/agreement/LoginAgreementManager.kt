/*
 * Fetches the login agreement configuration for non-CN builds on the network queue. It keeps the
 * latest result in memory, keeps the last non-null one on disk, and tracks what the user agreed to
 * in a modal. `warmUp` and `queryAgreements` start a fetch only when `requestInFlight` flips from
 * false to true, so overlapping callers share one request. Queued callbacks get the result on the
 * main thread once the request succeeds or its retries run out. `getActionSnapshot` combines the
 * cached entity with the modal state, and each fetch sends the mock country from `Settings.Global`
 * or preferences.
 */
package android.alibaba.member.login.agreement

import android.alibaba.member.sdk.biz.BizMember
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.annotation.StringRes
import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import android.nirvana.core.async.TaskFactory
import org.json.JSONArray
import org.json.JSONObject
import unnamed.DplLogger
import unnamed.ExecutorHolder
import unnamed.LoginAgreementTracker
import java.util.concurrent.atomic.AtomicBoolean

object LoginAgreementManager {

    private const val LOG_TAG = "loginAgreement-log"
    /**
     * Counts retries after the first attempt, so a request is tried up to four times, each retry
     * posted 1.5 seconds after the previous failure.
     */
    private const val MAX_RETRIES = 3
    private const val RETRY_DELAY_MS = 1_500L

    private const val PREFS_NAME = "login_agreement_config"

    private const val PREF_MOCK_COUNTRY = "mock_country"
    private const val SETTINGS_MOCK_COUNTRY_KEY = "accio_login_agreement_mock_country"
    private const val PREF_LAST_ENTITY_JSON = "last_page_entity_json"
    private const val PREF_LAST_ENTITY_TS = "last_page_entity_ts"
    /**
     * 7*24*60*60*1000 = 604,800,000 ms; `loadLastEntity` ignores disk entries older than this.
     */
    private const val MAX_CACHE_AGE_MS = 7L * 24 * 60 * 60 * 1_000

    const val COUNTRY_KOREA = "korea"
    const val FORM_REQUIRED_OPTIONAL = "required_optional"
    const val FORM_TEXT_ONLY = "text_only"

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set when a fetch starts and cleared only on success or after the last retry. It stays set
     * during retry delays, so no second fetch starts meanwhile.
     */
    private val requestInFlight = AtomicBoolean(false)
    /**
     * Accessed only while synchronized on the list itself.
     */
    private val pendingCallbacks = mutableListOf<QueryCallback>()

    // 预拉动作 generation
    @Volatile private var generation = 0L

    // 最近一次请求的完整结果
    @Volatile private var cachedEntity: LoginAgreementEntity? = null

    // 弹窗选择状态
    @Volatile private var modalAgreed = false
    /**
     * Stored trimmed and uppercased, or null when blank, so it compares directly with a normalized
     * entity country.
     */
    @Volatile private var modalCountry: String? = null
    /**
     * Holds no blank ids after `setModalAgreed`; it is null when no modal agreement is recorded.
     */
    @Volatile private var modalAgreedIds: List<String>? = null

    /**
     * Receives null on a CN build, when the service returns no entity, or when every retry fails.
     */
    interface QueryCallback {
        fun onResult(entity: LoginAgreementEntity?)
    }
    /**
     * Normalizes input such as " kr " to "KR". A null or blank value removes the preference and
     * writes an empty string to the global setting, which `getSettingsMockCountry` reads as unset.
     */
    @JvmStatic
    fun setMockCountry(country: String?) {
        val normalized = country?.trim().orEmpty().takeIf { it.isNotEmpty() }?.uppercase()
        val prefs = SourcingBase.getInstance().applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (normalized != null) {
            DplLogger.logInfo(LOG_TAG, "mock set country=$normalized")
            prefs.edit().putString(PREF_MOCK_COUNTRY, normalized).apply()
            writeSettingsMockCountry(normalized)
        } else {
            DplLogger.logInfo(LOG_TAG, "mock cleared")
            prefs.edit().remove(PREF_MOCK_COUNTRY).apply()
            writeSettingsMockCountry("")
        }
    }

    /**
     * A blank stored preference yields null; otherwise the stored value is returned uppercased.
     */
    @JvmStatic
    fun getMockCountry(): String? {
        // Settings.Global 优先
        getSettingsMockCountry()?.let { return it }
        val stored = SourcingBase.getInstance().applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_MOCK_COUNTRY, null)
            ?.takeIf { !it.isBlank() }
            ?.uppercase()
        return stored
    }

    /**
     * Bumps `generation` and clears the cached entity and modal state before either skip check. So
     * even a skipped warm-up leaves no stale entity or agreement, although an already running
     * request will still fill the cache when it finishes.
     */
    @JvmStatic
    fun warmUp() {
        generation += 1
        cachedEntity = null
        resetModalAgreement()
        if (!isNotCnApp()) {
            DplLogger.logInfo(LOG_TAG, "warmUp skip: cn app")
            return
        }
        if (!requestInFlight.compareAndSet(false, true)) {
            DplLogger.logInfo(LOG_TAG, "warmUp skip: request inflight")
            return
        }
        requestEntity()
    }

    /**
     * While a request is in flight the entity counts as missing, which yields a snapshot with
     * neither entity nor ids. Otherwise a country change since the modal clears the modal state
     * before the snapshot is built.
     */
    @JvmStatic
    fun getActionSnapshot(): LoginAgreementActionSnapshot {
        val entity = if (requestInFlight.get()) null else cachedEntity
        entity?.let { resetModalIfCountryChanged(it.getCountryName()) }
        return LoginAgreementActionSnapshot.create(
            entity,
            modalAgreed,
            resolveAgreedIds(entity?.getCountryName())
        )
    }

    /**
     * Starts at 0 and increases by one on each `warmUp` call.
     */
    @JvmStatic
    fun getGeneration(): Long = generation

    @JvmStatic
    fun isModalAgreed(): Boolean = modalAgreed

    /**
     * Returns null rather than the raw key when no string resource matches, so the fallback is
     * left to the caller.
     */
    @JvmStatic
    fun resolveContentText(context: Context, contentKey: String?): String? {
        val resId = getContentResId(contentKey)
        if (resId == 0) {
            DplLogger.logInfo(LOG_TAG, "unmapped contentKey=$contentKey, fallback to raw key")
            return null
        }
        return context.getString(resId)
    }

    /**
     * Branches are tested in order on the normalized key. A key containing both "marketing" and
     * "privacy" gets the marketing link, keys containing "age" get none, and the last branch
     * matches "use" anywhere, including inside "user".
     */
    @JvmStatic
    fun getAgreementUrl(contentKey: String?): String? {
        val name = normalizeContentKey(contentKey) ?: return null
        return when {
            name.contains("marketing") -> "https://terms.example/legal-agreement/terms/privacy_other/20260527172502202/20260527172502202.html"
            name.contains("age") -> null
            name.contains("personal") -> "https://terms.example/legal-agreement/terms/privacy_other/20260527172000379/20260527172000379.html"
            name.contains("privacy") -> "https://contract.example/terms/privacy_policy_full/20260128160936548/20260128160936548.html?lng=en"
            name.contains("terms")
                || name.contains("use") ->
                "https://contract.example/terms/common_product_agreement/20260519212911543/20260519212911543.html?lng=en"
            else -> null
        }
    }
    /**
     * On a CN build the callback gets null on the main thread without being queued. Otherwise it
     * is queued first, and a fetch that clears `cachedEntity` starts only if none is running. If
     * one is running, the callback waits for that request's result.
     */
    @JvmStatic
    fun queryAgreements(callback: QueryCallback) {
        if (!isNotCnApp()) {
            DplLogger.logInfo(LOG_TAG, "query skip: cn app")
            runOnMain { notifyEmpty(callback) }
            return
        }

        synchronized(pendingCallbacks) {
            pendingCallbacks.add(callback)
        }

        if (requestInFlight.compareAndSet(false, true)) {
            cachedEntity = null
            requestEntity()
        } else {
            DplLogger.logInfo(LOG_TAG, "query pending on inflight request")
        }
    }

    /**
     * Records agreement even when the list is null, which becomes empty. An empty list makes
     * `LoginAgreementActionSnapshot.create` derive the ids from the entity instead.
     */
    @JvmStatic
    fun setModalAgreed(agreedIds: List<String>?, country: String?) {
        modalAgreed = true
        modalAgreedIds = agreedIds
            ?.filter { !it.isNullOrBlank() }
            ?.toList()
            ?: emptyList()
        modalCountry = country?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
    }

    private fun notifyEmpty(callback: QueryCallback) {
        callback.onResult(null)
    }

    private fun notifyCallbacks(callbacks: List<QueryCallback>, entity: LoginAgreementEntity?) {
        callbacks.forEach { it.onResult(entity) }
    }

    /**
     * Reads the mock country afresh on every attempt, including retries. Each attempt has its own
     * start time, so logged durations cover only the final attempt.
     */
    private fun requestEntity(retryCount: Int = 0) {
        val country = getMockCountry()
        val startTime = System.currentTimeMillis()
        DplLogger.logInfo(
            LOG_TAG,
            "request start, mockCountry=${country ?: "-"}, retry=$retryCount"
        )
        TaskFactory
            .forJob { fetchEntity(country) }
            .onSuccess { entity -> onRequestSuccess(startTime, entity) }
            .onError { e -> onRequestFailure(retryCount, startTime, e) }
            .execute(ExecutorHolder.getNetworkQueue())
    }

    private fun fetchEntity(country: String?): LoginAgreementEntity? {
        return BizMember.getInstance().queryLoginAgreement(country)
    }

    /**
     * Reads the form of the stored disk entry before overwriting it. The tracker gets "N" when no
     * recent entry exists, "T" when the forms match and "F" otherwise, e.g. disk "text_only" and
     * new "korea" give "F". A null entity is not saved, so the previous disk entry remains.
     */
    private fun onRequestSuccess(startTime: Long, entity: LoginAgreementEntity?) {
        val duration = System.currentTimeMillis() - startTime
        if (entity == null) {
            DplLogger.logError(LOG_TAG, "request success but empty agreements, fallback, duration=${duration}ms")
            LoginAgreementTracker.sendQueryResult("empty", "-", duration, "N")
        } else {
            val form = getEntityForm(entity)
            val lastForm = loadLastEntity()?.let(::getEntityForm)
            saveLastEntity(entity)
            DplLogger.logInfo(
                LOG_TAG,
                "request success, " +
                        "country=${entity.getCountryName() ?: "-"}, " +
                        "form=$form, duration=${duration}ms, " +
                        "diskForm=${lastForm ?: "-"}, " +
                        "items=${entity.getAgreementList().size} " +
                        "(required=${entity.checkboxAgreements.count { it.isRequired() }}, " +
                        "optional=${entity.getMandatoryAgreements().size})"
            )
            // 变量保 checked 值合法（"N"/"T"/"F"）
            LoginAgreementTracker.sendQueryResult(form, entity.getCountryName(), duration,
                computeCheckedState(lastForm, form))
        }
        // Setting the cache before clearing the flag means a callback calling `getActionSnapshot`
        // sees this entity rather than a missing one.
        cachedEntity = entity
        requestInFlight.set(false)
        notifyPendingCallbacks(entity)
    }

    private fun computeCheckedState(diskForm: String?, form: String?): String = when {
        diskForm == null -> "N"
        diskForm == form -> "T"
        else -> "F"
    }

    /**
     * Attempts with `retryCount` 0 to 2 schedule the next attempt on the main handler while
     * `requestInFlight` stays set. The failure at `retryCount` 3 clears the cache and flag and
     * hands null to the waiting callbacks.
     */
    private fun onRequestFailure(retryCount: Int, startTime: Long, e: Exception) {
        if (retryCount < MAX_RETRIES) {
            DplLogger.logError(LOG_TAG, "request fail (retry ${retryCount + 1}/$MAX_RETRIES), error=${e.message}")
            mainHandler.postDelayed({ requestEntity(retryCount + 1) }, RETRY_DELAY_MS)
        } else {
            val duration = System.currentTimeMillis() - startTime
            DplLogger.logError(LOG_TAG, "request fail, give up after $MAX_RETRIES retries, fallback, duration=${duration}ms, error=${e.message}")
            LoginAgreementTracker.sendQueryResult("fail", "-", duration, "N")
            cachedEntity = null
            requestInFlight.set(false)
            notifyPendingCallbacks(null)
        }
    }

    /**
     * Copies and clears the list under the lock, then runs the callbacks outside it. A callback
     * that calls `queryAgreements` can therefore register without blocking and lands in the next
     * batch.
     */
    private fun notifyPendingCallbacks(entity: LoginAgreementEntity?) {
        val callbacks = synchronized(pendingCallbacks) {
            pendingCallbacks.toList().also { pendingCallbacks.clear() }
        }
        if (callbacks.isNotEmpty()) {
            DplLogger.logInfo(
                LOG_TAG,
                "notify ${callbacks.size} pending callbacks, entity=${entity != null}"
            )
        }
        runOnMain { notifyCallbacks(callbacks, entity) }
    }



    // ---- 弹窗选择状态 ----
    @JvmStatic
    fun resolveAgreedIds(entityCountry: String?): List<String>? {
        // Returns the modal ids only while an agreement is recorded. When both countries are known
        // they must match after trimming and uppercasing, e.g. entity " kr " matches modal "KR".
        // If either country is unknown, the ids are returned without a country check.
        if (modalAgreed == false) return null
        val country = entityCountry
        if (country != null && modalCountry != null) {
            if (country.trim().uppercase() != modalCountry) return null
        }
        return modalAgreedIds
    }

    @JvmStatic
    fun resetModalIfCountryChanged(country: String?) {
        val current = country?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
        // Resets only when both countries are known and differ; an unknown entity country keeps
        // the recorded agreement.
        if (modalAgreed && current != null && modalCountry != null && current != modalCountry) {
            DplLogger.logError(LOG_TAG, "country changed (${modalCountry} -> $current), reset modal agreed state")
            resetModalAgreement()
        }
    }

    private fun resetModalAgreement() {
        modalAgreed = false
        modalAgreedIds = null
        modalCountry = null
    }

    @JvmStatic
    fun getEntityForm(entity: LoginAgreementEntity): String = when {
        // A default-checked agreement wins and reports the korea form even when mandatory
        // agreements also exist.
        entity.hasDefaultCheckedAgreement() -> COUNTRY_KOREA
        entity.getMandatoryAgreements().isNotEmpty() -> FORM_REQUIRED_OPTIONAL
        else -> FORM_TEXT_ONLY
    }

    // ---- SP 缓存：上次查询的 entity 完整持久化，下次查询时对比获取当前和过去不同的 form ----
    @JvmStatic
    fun loadLastEntity(): LoginAgreementEntity? = try {
        // Any exception while reading or parsing yields null, the same as a missing or expired
        // entry.
        val prefs = SourcingBase.getInstance().applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val entityTs = prefs.getLong(PREF_LAST_ENTITY_TS, 0L)
        // A timestamp of 0 means nothing was saved. An expired entry is ignored but stays stored
        // until the next save overwrites it.
        if (entityTs <= 0L || System.currentTimeMillis() - entityTs > MAX_CACHE_AGE_MS) {
            null // 无数据或超过 7 天，视为无缓存
        } else {
            prefs.getString(PREF_LAST_ENTITY_JSON, null)
                ?.takeIf { !it.isBlank() }
                ?.let { LoginAgreementEntity.parse(JSONObject(it)) }
        }
    } catch (e: Exception) { null }

    private fun saveLastEntity(entity: LoginAgreementEntity) {
        try {
            // Only the country and, per item, the content key, id and three flags are persisted,
            // with null strings written as empty strings.
            val arr = JSONArray()
            entity.getAgreementList().forEach { item ->
                arr.put(JSONObject()
                    .put("agreementContentKey", item.getAgreementContentKey() ?: "")
                    .put("agreementId", item.getAgreementId() ?: "")
                    .put("isDefaultChecked", item.isDefaultChecked())
                    .put("isShowCheckbox", item.isShowCheckbox())
                    .put("isMustChecked", item.isMustChecked())
                )
            }
            val json = JSONObject()
                .put("country", entity.getCountryName() ?: "")
                .put("agreements", arr)
            // JSON and timestamp go into one editor commit, so they are replaced together.
            SourcingBase.getInstance().applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_LAST_ENTITY_JSON, json.toString())
                .putLong(PREF_LAST_ENTITY_TS, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            DplLogger.logError(LOG_TAG, "save last entity failed: ${e.message}")
        }
    }

    /**
     * Gates both `warmUp` and `queryAgreements`; every build except the CN app counts as not CN.
     */
    private fun isNotCnApp(): Boolean = SourcingBase.getInstance().runtimeContext.isAccioCnApp().not()

    // ---- 内容 key 映射 ----
    @StringRes
    private fun getContentResId(contentKey: String?): Int {
        // Returns 0 for unmapped keys, which `resolveContentText` turns into null. Order matters
        // for keys with several words: "risktext" is tested first, "age" before "personal", and
        // the final branch catches any key containing "use".
        val name = normalizeContentKey(contentKey) ?: return 0
        return when {
            name.contains("risktext") -> R.string.login_agreement_risk_text
            name.contains("marketing") -> R.string.login_agreement_marketing_consent
            name.contains("age") -> R.string.login_agreement_age_14
            name.contains("personal") -> R.string.login_agreement_personal_info
            name.contains("privacy") -> R.string.privacy_policy
            name.contains("terms")
                || name.contains("use") ->
                R.string.login_agreement_terms_of_use
            else -> 0
        }
    }

    /** contentKey → 小写 + 去前缀，返回可用于 contains 匹配的 key */
    private fun normalizeContentKey(contentKey: String?): String? {
        if (contentKey == null || contentKey.isBlank()) return null
        // The prefix check runs after lowercasing, so "LOGIN_AGREEMENT.Privacy" becomes "privacy".
        val lower = contentKey.lowercase()
        return if (lower.startsWith("login_agreement.")) {
            lower.removePrefix("login_agreement.")
        } else lower
    }

    private fun runOnMain(action: () -> Unit) {
        // Runs inline when already on the main thread, so a main-thread caller of
        // `queryAgreements` on a CN build gets its null result before the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post { action() }
    }

    /**
     * Any exception while reading the setting yields null, so `getMockCountry` falls back to the
     * preference.
     */
    private fun getSettingsMockCountry(): String? = try {
        Settings.Global.getString(
            SourcingBase.getInstance().applicationContext.contentResolver,
            SETTINGS_MOCK_COUNTRY_KEY
        )?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
    } catch (e: Exception) { null }

    /**
     * A failed write, such as a SecurityException, is only logged; the preference written by
     * `setMockCountry` still takes effect.
     */
    private fun writeSettingsMockCountry(country: String) {
        try {
            Settings.Global.putString(
                SourcingBase.getInstance().applicationContext.contentResolver,
                SETTINGS_MOCK_COUNTRY_KEY, country
            )
        } catch (e: Exception) {
            DplLogger.logInfo(LOG_TAG, "mock write to settings failed: ${e.message}")
        }
    }
}
