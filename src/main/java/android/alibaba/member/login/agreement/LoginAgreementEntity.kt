/*
 * Parses a login agreement JSON payload into an entity that holds an optional country name and a
 * list of agreement items, and offers filtered views of that list. parse returns an entity only
 * when at least one agreement object is read; each filter runs over the stored list again on every
 * call.
 */
package android.alibaba.member.login.agreement

import org.json.JSONObject
import unnamed.AgreementItem

/**
 * 登录协议实体
 *
 * @param country 国家名称
 * @param agreements 协议列表
 */
data class LoginAgreementEntity(
    private val country: String?,
    private val agreements: List<AgreementItem>
) {
    companion object {

        @JvmStatic
        fun parse(dataJson: JSONObject?): LoginAgreementEntity? {
            if (dataJson == null) return null
            // Falls back to the top-level object when there is no "data" object, so both wrapped
            // and unwrapped payloads parse.
            val dataObj = dataJson.optJSONObject("data") ?: dataJson
            // A missing agreements array yields null rather than an empty entity.
            val agreementsArray = dataObj.optJSONArray("agreements") ?: return null

            val agreements = mutableListOf<AgreementItem>()
            for (i in 0 until agreementsArray.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole
                // parse.
                val item = agreementsArray.optJSONObject(i) ?: continue
                // A missing content key becomes an empty string, a blank agreementId becomes null,
                // and each absent flag is false.
                val agreement = AgreementItem(
                    item.optString("agreementContentKey"),
                    item.optString("agreementId").takeIf { it.isNotBlank() },
                    item.optBoolean("isDefaultChecked", false),
                    item.optBoolean("isShowCheckbox", false),
                    item.optBoolean("isMustChecked", false)
                )
                agreements.add(agreement)
            }

            // For example, an array holding only strings leaves the list empty, so parse returns
            // null.
            if (agreements.isEmpty()) return null

            return LoginAgreementEntity(
                country = dataObj.optString("country").takeIf { it.isNotBlank() },
                agreements = agreements
            )
        }
    }

    fun getCountryName(): String? = country

    fun getAgreementList(): List<AgreementItem> = agreements

    /**
     * 获取需要展示 Checkbox 的协议
     */
    val checkboxAgreements: List<AgreementItem> get() = agreements.filter { it.isShowCheckbox }

    /**
     * 获取不需要展示 Checkbox 的协议
     */
    fun getNonCheckboxAgreements(): List<AgreementItem> = agreements.filter { !it.isShowCheckbox }

    /**
     * 是否有默认勾选的协议
     */
    fun hasDefaultCheckedAgreement(): Boolean = agreements.any { it.isDefaultChecked }

    /**
     * 获取必须勾选的协议
     */
    fun getMandatoryAgreements(): List<AgreementItem> = agreements.filter { it.isMustChecked }
}
