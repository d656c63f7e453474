/*
 * Holds the per-country address form setup fetched from the address tag service and turns it into
 * static labels, placeholders, required flags, regex rules and field orders that an address form
 * reads. loadLocalData stores the service result in localData on the network queue.
 * applyCountryForms, which does nothing until that data exists, then records each country's
 * feature flags and, through parseFormFields, copies the selected country's field settings into
 * the static fields, falling back to the form keyed "default". The validate methods check input
 * against those rules, or against built-in checks when there are none, and store the failing
 * rule's text and key for the error getters. All state is static and shared by every caller.
 */
package android.alibaba.member.util;

import android.alibaba.member.address.sdk.pojo.LocalDataBean;
import android.alibaba.member.address.sdk.pojo.LocalDataBean.FormsDTO;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.nirvana.core.async.TaskFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.galnetra.android.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.AddressTagService;
import unnamed.ExecutorRegistry;

public class LocalDataUtils {
    /**
     * Country codes compared as plain strings; isPostCodeRequiredCountry checks twelve of them,
     * with GB and UK both listed.
     */
    public static final String JP_CODE = "JP";
    public static final String KR_CODE = "KR";
    public static final String CA_CODE = "CA";
    public static final String AU_CODE = "AU";
    public static final String NZ_CODE = "NZ";
    public static final String GB_CODE = "GB";
    public static final String UK_CODE = "UK";
    public static final String IT_CODE = "IT";
    public static final String ES_CODE = "ES";
    public static final String TH_CODE = "TH";
    public static final String VN_CODE = "VN";
    public static final String MY_CODE = "MY";
    public static final String ID_CODE = "ID";
    public static final String PH_CODE = "PH";
    public static final String US_CODE = "US";
    public static final String US_NINE_CODE = "US-NINE";
    public static final String MX_CODE = "MX";
    public static final String NL_CODE = "NL";
    public static final String DE_CODE = "DE";
    public static final String FR_CODE = "FR";
    public static ArrayList<String> countryCodeList = new ArrayList<>();
    /** The zip codes suggested for the city on the form (the zip field's suggestion popup lists them). */
    public static ArrayList<String> zipCodeSuggestionList = new ArrayList<>();
    /** 是否关闭联想搜索 */
    public static HashMap<String, Boolean> associationDisabled = new HashMap<>();
    /** 分国家接口返回数据 */
    public static LocalDataBean localData;
    /** 最近一次校验失败的 mdsKey */
    public static String lastErrorMdsKey;
    /** 分国家filed labelText/placeholder/hint/rules */
    public static List<FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto> countryRules;
    /**
     * Filled by validateCountry when a rule fails and cleared after each rule that passes; the
     * getters below return them when non-empty and fall back to string resources or "error"
     * otherwise.
     */
    public static String countryErrorText;
    public static String countryErrorMdsKey;
    public static String countryLabel;
    public static String countryPlaceholder;
    public static String countryHint;
    /** 是否需要非空 **/
    public static boolean countryRequired = true;
    public static List<FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto> nameRules;
    public static String nameErrorText;
    public static String nameErrorMdsKey;
    public static String nameLabel;
    public static String namePlaceholder;
    /** 是否需要非空 **/
    public static boolean nameRequired = true;
    /** 是否关闭多语言输入 */
    public static HashMap<String, Boolean> multiLangDisabled = new HashMap<>();
    public static List<FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto> mobileRules;
    public static String mobileErrorText;
    public static String mobileErrorMdsKey;
    public static String mobileLabel;
    public static String mobilePlaceholder;
    /** 是否需要非空 **/
    public static boolean mobileRequired = true;
    public static List<FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto> address1Rules;
    public static String address1ErrorText;
    public static String address1ErrorMdsKey;
    public static String address1Label;
    public static String address1Placeholder;
    /** 是否需要非空 **/
    public static boolean address1Required = true;
    /**
     * Unlike the other fields, address2 starts as optional, and parseFormFields resets it to
     * optional rather than required when no usable rule is given.
     */
    public static List<FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto> address2Rules;
    public static String address2ErrorText;
    public static String address2ErrorMdsKey;
    public static String address2Label;
    public static String address2Placeholder;
    /** 是否需要非空 **/
    public static boolean address2Required = false;
    public static List<FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto> provinceRules;
    public static String provinceErrorText;
    public static String provinceErrorMdsKey;
    public static String provinceLabel;
    public static String provincePlaceholder;
    /** 是否需要非空 **/
    public static boolean provinceRequired = true;
    public static List<FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto> cityRules;
    public static String cityErrorText;
    public static String cityErrorMdsKey;
    public static String cityLabel;
    public static String cityPlaceholder;
    /** 是否需要非空 **/
    public static boolean cityRequired = true;
    /**
     * The post code field also keeps a hint, which only the country field shares; getPostCodeHint
     * falls back to a string resource when it is empty.
     */
    public static List<FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto> postCodeRules;
    public static String postCodeErrorText;
    public static String postCodeErrorMdsKey;
    public static String postCodeLabel;
    public static String postCodePlaceholder;
    public static String postCodeHint;
    /** 是否需要非空 **/
    public static boolean postCodeRequired = true;
    /**
     * Built-in post code check used when no server rule exists: the whole value must be 1 to 16
     * ASCII letters, digits, hyphens or whitespace; hasValidCharCount then limits the letters and
     * digits among them.
     */
    public static final Pattern postCodePattern = Pattern.compile("^[0-9a-zA-Z\\-\\s]{1,16}$");
    /** 国家或地区禁用配置 */
    public static HashMap<String, Boolean> disabledCountries = new HashMap<>();
    /** 是否关闭邮编搜索配置 */
    public static HashMap<String, Boolean> postCodeSearchDisabled = new HashMap<>();

    // 分国字段顺序
    public static Map<String, List<Map.Entry<Integer, String>>> fieldOrders = new HashMap<>();

    /**
     * 动态key
     */
    public static String getCountryErrorMdsKey() {
        // Returns the key stored by the last failed country rule, or the literal "error" when none
        // is stored, so callers always get a non-empty key; the other field getters below follow
        // the same fallback.
        if (!TextUtils.isEmpty(countryErrorMdsKey)) {
            return countryErrorMdsKey;
        }
        return "error";
    }

    public static String getMobileErrorMdsKey() {
        if (!TextUtils.isEmpty(mobileErrorMdsKey)) {
            return mobileErrorMdsKey;
        }
        return "error";
    }

    public static String getPostCodeErrorMdsKey() {
        if (!TextUtils.isEmpty(postCodeErrorMdsKey)) {
            return postCodeErrorMdsKey;
        }
        return "error";
    }

    public static String getAddress1ErrorMdsKey() {
        if (!TextUtils.isEmpty(address1ErrorMdsKey)) {
            return address1ErrorMdsKey;
        }
        return "error";
    }

    public static String getAddress2ErrorMdsKey() {
        if (!TextUtils.isEmpty(address2ErrorMdsKey)) {
            return address2ErrorMdsKey;
        }
        return "error";
    }

    public static String getNameErrorMdsKey() {
        if (!TextUtils.isEmpty(nameErrorMdsKey)) {
            return nameErrorMdsKey;
        }
        return "error";
    }

    public static String getProvinceErrorMdsKey() {
        if (!TextUtils.isEmpty(provinceErrorMdsKey)) {
            return provinceErrorMdsKey;
        }
        return "error";
    }

    public static String getCityErrorMdsKey() {
        if (!TextUtils.isEmpty(cityErrorMdsKey)) {
            return cityErrorMdsKey;
        }
        return "error";
    }
    /**
     * 是否需要非空判断
     **/
    public static boolean isCountryRequired() {
        // Starts true and stays true unless parseFormFields finds a country rule with checkRegExp
        // set and at least one regex, in which case it takes that rule's requireNotNull.
        return countryRequired;
    }

    public static boolean isNameRequired() {
        return nameRequired;
    }

    public static boolean isMobileRequired() {
        return mobileRequired;
    }

    public static boolean isAddress1Required() {
        return address1Required;
    }

    public static boolean isAddress2Required() {
        // Unlike the other required flags, this one starts false.
        return address2Required;
    }

    public static boolean isProvinceRequired() {
        return provinceRequired;
    }

    public static boolean isCityRequired() {
        return cityRequired;
    }

    public static boolean isPostCodeRequired() {
        return postCodeRequired;
    }

    public static boolean isAssociationDisabled(String country) {
        // Boolean.TRUE.equals makes a country missing from the map, or mapped to null, count as
        // enabled; the three checks below use the same lookup.
        return Boolean.TRUE.equals(associationDisabled.get(country));
    }

    public static boolean isMultiLangDisabled(String country) {
        return Boolean.TRUE.equals(multiLangDisabled.get(country));
    }

    public static boolean isCountryDisabled(String country) {
        return Boolean.TRUE.equals(disabledCountries.get(country));
    }

    public static boolean isPostCodeSearchDisabled(String country) {
        return Boolean.TRUE.equals(postCodeSearchDisabled.get(country));
    }
    /**
     * 处理分国家表单配置
     */
    public static void applyCountryForms(ParentBaseFragment fragment, String selectCountryCode) {
        // The fragment is only checked here and is not otherwise read by this method.
        if (fragment == null || fragment.getContext() == null) {
            return;
        }
        // Nothing happens until loadLocalData has stored a result with forms, so this must run
        // after a successful load.
        if (localData == null || localData.forms == null) {
            return;
        }
        FormsDTO default_form = null;
        for (FormsDTO form : localData.forms) {
            // A null entry ends the whole method at once, so later forms get no flags and the
            // default fallback below is skipped.
            if (form == null) {
                return;
            }
            // The default form is only remembered here; it is parsed after the loop, and only if
            // no form matched the selected country.
            if (DEFAULT_COUNTRY_LABEL.equals(form.countryCode)) {
                default_form = form;
            }
            // 处理对应国家禁用
            disabledCountries.put(form.countryCode, form.disabled);
            // 处理多语言
            multiLangDisabled.put(form.countryCode, !form.enableMultiLangInput);
            // 处理联想搜素
            associationDisabled.put(form.countryCode, !form.enableAssociation);
            // 处理邮编联想搜素
            postCodeSearchDisabled.put(form.countryCode, !form.enablePostCodeSearch);
            // The four flag maps above are filled for every form reached, the default one included
            // under its own key. A form for another country clears all eight rule lists but leaves
            // labels, placeholders and required flags as they were. selectCountryCode must not be
            // null, since equals is called on it.
            if (!selectCountryCode.equals(form.countryCode)) {
                // 清空规则
                countryRules = null;
                nameRules = null;
                mobileRules = null;
                address1Rules = null;
                address2Rules = null;
                provinceRules = null;
                cityRules = null;
                postCodeRules = null;
                continue;
            }
            // A match parses this form and returns, so forms after it get no entries in the flag
            // maps on this call.
            parseFormFields(selectCountryCode, form);
            return;
        }
        // 如果接口没有获取到，使用default配置
        if (countryRules == null && default_form != null) {
            // Reached only when no form matched. countryRules is null here whenever at least one
            // non-matching form cleared it; the default form's settings are then stored, and its
            // field order is saved under selectCountryCode rather than the default key.
            parseFormFields(selectCountryCode, default_form);
        }
    }

    public static void parseFormFields(String selectCountryCode, FormsDTO form) {
        // Maps each field's order number to its key; two fields sharing one order number keep only
        // the later field.
        Map<Integer, String> fieldOrder = new HashMap<>(8);
        // Fields absent from this form keep whatever label, placeholder, rule and required values
        // earlier parses left behind. Unknown field keys still get an entry in the order map.
        for (FormsDTO.FormFieldsDTO formField : form.formFields) {
            fieldOrder.put(formField.order, formField.fieldKey);
            if ("address.country".equals(formField.fieldKey)) {
                countryLabel = formField.fieldLabel;
                countryPlaceholder = formField.fieldPlaceholder;
                countryHint = formField.fieldHint;
                // A rule is taken only when it exists, checkRegExp is on and at least one regex is
                // given; otherwise the field becomes required with no rules, so the validator
                // falls back to its built-in check. Every field below follows this pattern.
                if (formField.rule != null
                        && formField.rule.regExps != null
                        && formField.rule.regExps.size() > 0
                        && formField.rule.checkRegExp) {
                    countryRequired = formField.rule.requireNotNull;
                    countryRules = formField.rule.regExps;
                } else {
                    countryRequired = true;
                    countryRules = null;
                }
            } else if ("contact.fullName".equals(formField.fieldKey)) {
                nameLabel = formField.fieldLabel;
                namePlaceholder = formField.fieldPlaceholder;
                if (formField.rule != null
                        && formField.rule.regExps != null
                        && formField.rule.regExps.size() > 0
                        && formField.rule.checkRegExp) {
                    nameRequired = formField.rule.requireNotNull;
                    nameRules = formField.rule.regExps;
                } else {
                    nameRequired = true;
                    nameRules = null;
                }
            } else if ("contact.mobileNo".equals(formField.fieldKey)) {
                mobileLabel = formField.fieldLabel;
                mobilePlaceholder = formField.fieldPlaceholder;
                if (formField.rule != null
                        && formField.rule.regExps != null
                        && formField.rule.regExps.size() > 0
                        && formField.rule.checkRegExp) {
                    mobileRequired = formField.rule.requireNotNull;
                    mobileRules = formField.rule.regExps;
                } else {
                    mobileRequired = true;
                    mobileRules = null;
                }
            } else if ("address.address1".equals(formField.fieldKey)) {
                address1Label = formField.fieldLabel;
                address1Placeholder = formField.fieldPlaceholder;
                if (formField.rule != null
                        && formField.rule.regExps != null
                        && formField.rule.regExps.size() > 0
                        && formField.rule.checkRegExp) {
                    address1Required = formField.rule.requireNotNull;
                    address1Rules = formField.rule.regExps;
                } else {
                    address1Required = true;
                    address1Rules = null;
                }
            } else if ("address.address2".equals(formField.fieldKey)) {
                address2Label = formField.fieldLabel;
                address2Placeholder = formField.fieldPlaceholder;
                if (formField.rule != null
                        && formField.rule.regExps != null
                        && formField.rule.regExps.size() > 0
                        && formField.rule.checkRegExp) {
                    address2Required = formField.rule.requireNotNull;
                    address2Rules = formField.rule.regExps;
                } else {
                    // Without a usable rule, address2 goes back to optional rather than required.
                    address2Required = false;
                    address2Rules = null;
                }
            } else if ("address.province".equals(formField.fieldKey)) {
                provinceLabel = formField.fieldLabel;
                provincePlaceholder = formField.fieldPlaceholder;
                if (formField.rule != null
                        && formField.rule.regExps != null
                        && formField.rule.regExps.size() > 0
                        && formField.rule.checkRegExp) {
                    provinceRequired = formField.rule.requireNotNull;
                    provinceRules = formField.rule.regExps;
                } else {
                    provinceRequired = true;
                    provinceRules = null;
                }
            } else if ("address.city".equals(formField.fieldKey)) {
                cityLabel = formField.fieldLabel;
                cityPlaceholder = formField.fieldPlaceholder;
                if (formField.rule != null
                        && formField.rule.regExps != null
                        && formField.rule.regExps.size() > 0
                        && formField.rule.checkRegExp) {
                    cityRequired = formField.rule.requireNotNull;
                    cityRules = formField.rule.regExps;
                } else {
                    cityRequired = true;
                    cityRules = null;
                }
            } else if ("address.postCode".equals(formField.fieldKey)) {
                postCodeLabel = formField.fieldLabel;
                postCodePlaceholder = formField.fieldPlaceholder;
                // The post code is the only field besides country whose hint is read.
                postCodeHint = formField.fieldHint;
                if (formField.rule != null
                        && formField.rule.regExps != null
                        && formField.rule.regExps.size() > 0
                        && formField.rule.checkRegExp) {
                    postCodeRequired = formField.rule.requireNotNull;
                    postCodeRules = formField.rule.regExps;
                } else {
                    postCodeRequired = true;
                    postCodeRules = null;
                }
            }
        }
        // Sorted by order number ascending: orders {3: contact.mobileNo, 1: address.country} give
        // the list [1 address.country, 3 contact.mobileNo], which getFieldOrder later returns for
        // this country.
        List<Map.Entry<Integer, String>> entries = new ArrayList<>(fieldOrder.entrySet());
        Collections.sort(entries, Comparator.comparingInt(Map.Entry::getKey));
        fieldOrders.put(selectCountryCode, entries);
    }

    /**
     * 是否已获取分国家数据
     */
    public static boolean hasLocalData() {
        // True once the load callback has assigned localData a non-null value.
        return localData != null;
    }

    public static boolean validateCountry(String countryCode) {
        // With no rules, the country passes when its length is 1 to 128 characters;
        // isLengthInRange treats null as a failure.
        if (countryRules == null || countryRules.size() == 0) {
            return isLengthInRange(countryCode, 1, 128);
        }
        // Rules are checked in list order and the first mismatch stops the loop, so its tip text
        // and key are the ones kept.
        for (int i = 0; i < countryRules.size(); i++) {
            FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto rule = countryRules.get(i);
            // A rule with a null regExp counts as passed.
            if (rule.regExp != null) {
                // The regex is compiled on every call and matches() must cover the whole input,
                // not just a part of it.
                if (!Pattern.compile(rule.regExp).matcher(countryCode).matches()) {
                    countryErrorText = rule.checkFailedTipsText;
                    countryErrorMdsKey = rule.checkFailedTipsMdsKey;
                    lastErrorMdsKey = countryErrorMdsKey;
                    return false;
                }
            }
            // Clears the stored error after each passing rule, so a fully valid value leaves no
            // text or key behind; the no-rule branch above leaves any earlier error untouched.
            countryErrorText = null;
            countryErrorMdsKey = null;
        }
        return true;
    }

    public static boolean validateMobile(String mobile) {
        if (mobileRules == null || mobileRules.size() == 0) {
            // Without rules, a mobile number of 5 to 16 characters passes: "1234" fails, "12345"
            // passes, and a 17-character value fails.
            return isLengthInRange(mobile, 5, 16);
        }
        for (int i = 0; i < mobileRules.size(); i++) {
            FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto rule = mobileRules.get(i);
            if (rule.regExp != null) {
                if (!Pattern.compile(rule.regExp).matcher(mobile).matches()) {
                    mobileErrorText = rule.checkFailedTipsText;
                    mobileErrorMdsKey = rule.checkFailedTipsMdsKey;
                    lastErrorMdsKey = mobileErrorMdsKey;
                    return false;
                }
            }
            mobileErrorText = null;
            mobileErrorMdsKey = null;
        }
        return true;
    }

    public static boolean validateAddress1(String address1) {
        if (address1Rules == null || address1Rules.size() == 0) {
            return isLengthInRange(address1, 1, 128);
        }
        for (int i = 0; i < address1Rules.size(); i++) {
            FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto rule = address1Rules.get(i);
            if (rule.regExp != null) {
                if (!Pattern.compile(rule.regExp).matcher(address1).matches()) {
                    address1ErrorText = rule.checkFailedTipsText;
                    address1ErrorMdsKey = rule.checkFailedTipsMdsKey;
                    lastErrorMdsKey = address1ErrorMdsKey;
                    return false;
                }
            }
            address1ErrorText = null;
            address1ErrorMdsKey = null;
        }
        return true;
    }

    public static boolean validateAddress2(String address2) {
        if (address2Rules == null || address2Rules.size() == 0) {
            // With no rules, address2 is accepted whatever its value, null included.
            return true;
        }
        for (int i = 0; i < address2Rules.size(); i++) {
            FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto rule = address2Rules.get(i);
            if (rule.regExp != null) {
                if (!Pattern.compile(rule.regExp).matcher(address2).matches()) {
                    address2ErrorText = rule.checkFailedTipsText;
                    address2ErrorMdsKey = rule.checkFailedTipsMdsKey;
                    lastErrorMdsKey = address2ErrorMdsKey;
                    return false;
                }
            }
            address2ErrorText = null;
            address2ErrorMdsKey = null;
        }
        return true;
    }

    public static boolean validateProvince(String province) {
        if (provinceRules == null || provinceRules.size() == 0) {
            // Province and city share the 1 to 64 character range when no rules exist.
            return isLengthInRange(province, 1, 64);
        }
        for (int i = 0; i < provinceRules.size(); i++) {
            FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto rule = provinceRules.get(i);
            if (rule.regExp != null) {
                if (!Pattern.compile(rule.regExp).matcher(province).matches()) {
                    provinceErrorText = rule.checkFailedTipsText;
                    provinceErrorMdsKey = rule.checkFailedTipsMdsKey;
                    lastErrorMdsKey = provinceErrorMdsKey;
                    return false;
                }
            }
            provinceErrorText = null;
            provinceErrorMdsKey = null;
        }
        return true;
    }

    public static boolean validateCity(String city) {
        if (cityRules == null || cityRules.size() == 0) {
            return isLengthInRange(city, 1, 64);
        }
        for (int i = 0; i < cityRules.size(); i++) {
            FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto rule = cityRules.get(i);
            if (rule.regExp != null) {
                if (!Pattern.compile(rule.regExp).matcher(city).matches()) {
                    cityErrorText = rule.checkFailedTipsText;
                    cityErrorMdsKey = rule.checkFailedTipsMdsKey;
                    lastErrorMdsKey = cityErrorMdsKey;
                    return false;
                }
            }
            cityErrorText = null;
            cityErrorMdsKey = null;
        }
        return true;
    }

    /** 字母和数字的个数需在1到9之间 */
    public static boolean hasValidCharCount(String postCode) {
        // 1. 将字符串转换为字符数组
        char[] chars = postCode.toCharArray();
        // 2. 初始化计数器
        int count = 0;

        // 3. 遍历每个字符
        for (char c : chars) {
            // 统计字母和数字
            if (Character.isLetterOrDigit(c)) {
                // Character.isLetterOrDigit accepts Unicode letters and digits, while spaces and
                // hyphens are not counted. With "12345-6789", nine characters count, so it passes;
                // "---" counts zero and fails.
                count++;
            }
        }

        // 4. 检查条件
        return count <= 9 && count >= 1;
    }

    public static boolean validateName(String name) {
        if (nameRules == null || nameRules.size() == 0) {
            // The name needs at least two characters without rules, so a one-letter name such as
            // "A" fails.
            return isLengthInRange(name, 2, 128);
        }
        for (int i = 0; i < nameRules.size(); i++) {
            FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto rule = nameRules.get(i);
            if (rule.regExp != null) {
                if (!Pattern.compile(rule.regExp).matcher(name).matches()) {
                    nameErrorText = rule.checkFailedTipsText;
                    nameErrorMdsKey = rule.checkFailedTipsMdsKey;
                    lastErrorMdsKey = nameErrorMdsKey;
                    return false;
                }
            }
            nameErrorText = null;
            nameErrorMdsKey = null;
        }
        return true;
    }

    public static boolean validatePostCode(String postCode) {
        if (postCodeRules == null || postCodeRules.size() == 0) {
            // The ASCII pattern and the letter-or-digit count must both hold: "12345-6789" has 10
            // characters and 9 digits and passes; "1234 5678 90" matches the pattern but holds 10
            // digits and fails.
            return postCodePattern.matcher(postCode).matches()
                    && hasValidCharCount(postCode);
        }
        for (int i = 0; i < postCodeRules.size(); i++) {
            FormsDTO.FormFieldsDTO.RuleDTO.LocalFormFieldRuleRegExpDto rule = postCodeRules.get(i);
            if (rule.regExp != null) {
                if (!Pattern.compile(rule.regExp).matcher(postCode).matches()) {
                    postCodeErrorText = rule.checkFailedTipsText;
                    postCodeErrorMdsKey = rule.checkFailedTipsMdsKey;
                    lastErrorMdsKey = postCodeErrorMdsKey;
                    return false;
                }
            }
            postCodeErrorText = null;
            postCodeErrorMdsKey = null;
        }
        return true;
    }

    public static boolean isPostCodeRequiredCountry(String countryCode) {
        // A fixed list that does not consult postCodeRequired or any data from the service.
        return DE_CODE.equals(countryCode)
                || FR_CODE.equals(countryCode)
                || GB_CODE.equals(countryCode)
                || UK_CODE.equals(countryCode)
                || MX_CODE.equals(countryCode)
                || AU_CODE.equals(countryCode)
                || NL_CODE.equals(countryCode)
                || IT_CODE.equals(countryCode)
                || ES_CODE.equals(countryCode)
                || NZ_CODE.equals(countryCode)
                || JP_CODE.equals(countryCode)
                || KR_CODE.equals(countryCode);
    }

    /**
     * Returns the tip text of the last failed name rule, or the fragment's default resource when
     * none is stored; the other error text getters work the same way with their own resources.
     */
    public static String getNameErrorText(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(nameErrorText)) {
            return nameErrorText;
        }
        return fragment.getString(R.string.wholesale_order_address_contact_name_error_hint);
    }

    public static String getMobileErrorText(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(mobileErrorText)) {
            return mobileErrorText;
        }
        return fragment.getString(R.string.wholesale_order_new_address_mobile_error_hint);
    }

    public static String getAddress1ErrorText(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(address1ErrorText)) {
            return address1ErrorText;
        }
        return fragment.getString(R.string.wholesale_order_address_street_error_hint);
    }

    public static String getAddress2ErrorText(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(address2ErrorText)) {
            return address2ErrorText;
        }
        // Address2 shares the street error resource with address1.
        return fragment.getString(R.string.wholesale_order_address_street_error_hint);
    }

    public static String getCountryErrorText(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(countryErrorText)) {
            return countryErrorText;
        }
        return fragment.getString(R.string.address_form_nocountry_hint);
    }

    public static String getProvinceErrorText(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(provinceErrorText)) {
            return provinceErrorText;
        }
        return fragment.getString(R.string.wholesale_order_address_state_error_hint);
    }

    public static String getCityErrorText(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(cityErrorText)) {
            return cityErrorText;
        }
        return fragment.getString(R.string.wholesale_order_address_city_error_hint);
    }

    public static String getPostCodeErrorText(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(postCodeErrorText)) {
            return postCodeErrorText;
        }
        return fragment.getString(R.string.address_zip_error_default_hint);
    }

    public static String getCountryLabel(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(countryLabel)) {
            return countryLabel;
        }
        return fragment.getString(R.string.signup_account_region);
    }

    public static String getCountryHint(ParentBaseFragment fragment) {
        // No fallback here: the result is null when no form supplied a country hint, and the
        // fragment argument is not used.
        return countryHint;
    }

    public static String getCountryPlaceholder(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(countryPlaceholder)) {
            return countryPlaceholder;
        }
        return fragment.getString(R.string.address_select_hint);
    }

    public static String getNameLabel(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(nameLabel)) {
            return nameLabel;
        }
        return fragment.getString(R.string.new_address_form_contact_placeholder);
    }

    public static String getNamePlaceholder(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(namePlaceholder)) {
            return namePlaceholder;
        }
        return fragment.getString(R.string.new_address_form_contact_hint);
    }

    public static String getMobileLabel(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(mobileLabel)) {
            return mobileLabel;
        }
        return fragment.getString(R.string.new_address_form_phone_placeholder);
    }

    public static String getMobilePlaceholder(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(mobilePlaceholder)) {
            return mobilePlaceholder;
        }
        return fragment.getString(R.string.common_input_hint);
    }

    public static String getAddress1Label(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(address1Label)) {
            return address1Label;
        }
        return fragment.getString(R.string.address_text_describe);
    }

    public static String getAddress1Placeholder(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(address1Placeholder)) {
            return address1Placeholder;
        }
        return fragment.getString(R.string.new_address_form_address1_placeholder);
    }

    public static String getAddress2Label() {
        // Returns an empty string instead of a resource when the service gave no label.
        if (!TextUtils.isEmpty(address2Label)) {
            return address2Label;
        }
        return "";
    }

    public static String getAddress2Placeholder(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(address2Placeholder)) {
            return address2Placeholder;
        }
        return fragment.getString(R.string.new_address_form_address2_placeholder);
    }

    public static String getProvinceLabel(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(provinceLabel)) {
            return provinceLabel;
        }
        return fragment.getString(R.string.address_form_province_placeholder);
    }

    public static String getProvincePlaceholder(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(provincePlaceholder)) {
            return provincePlaceholder;
        }
        return fragment.getString(R.string.address_select_hint);
    }

    public static String getCityLabel(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(cityLabel)) {
            return cityLabel;
        }
        return fragment.getString(R.string.address_form_city_placeholder);
    }

    public static String getCityPlaceholder(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(cityPlaceholder)) {
            return cityPlaceholder;
        }
        return fragment.getString(R.string.address_select_hint);
    }

    public static String getPostCodeLabel(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(postCodeLabel)) {
            return postCodeLabel;
        }
        return fragment.getString(R.string.address_form_zipcode_placeholder);
    }

    public static String getPostCodePlaceholder(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(postCodePlaceholder)) {
            return postCodePlaceholder;
        }
        return fragment.getString(R.string.common_input_hint);
    }

    public static String getPostCodeHint(ParentBaseFragment fragment) {
        if (!TextUtils.isEmpty(postCodeHint)) {
            return postCodeHint;
        }
        return fragment.getString(R.string.address_zip_front_hint_default_hint);
    }

    public static void setLastErrorMdsKey(String errorMdsKey) {
        // Lets callers replace or reset the key that the validators store on failure.
        lastErrorMdsKey = errorMdsKey;
    }

    public static String getLastErrorMdsKey() {
        return lastErrorMdsKey;
    }

    public static boolean isLengthInRange(String fullName, int min, int max) {
        // Both bounds are inclusive and length counts UTF-16 units, so a character outside the
        // basic plane counts as two.
        if (fullName == null) return false;
        int length = fullName.length();
        return length >= min && length <= max;
    }

    public static void loadLocalData(OnRequestLocalDataSuccess successListener,
                                     String scene, String country) {
        // An empty or null scene is replaced with "ta_trade" before the request.
        if (TextUtils.isEmpty(scene)) {
            scene = "ta_trade";
        }
        // Copied because the lambda below needs an effectively final variable and scene is
        // reassigned above.
        String finalScene = scene;
        // The request runs as a job on the network executor with fixed "buyer" and "android"
        // arguments plus the scene and country.
        TaskFactory.forJob(() -> AddressTagService.getInstance().handleTag("buyer", "android", finalScene, country))
                .onSuccess(data -> {
                    // Replaces any earlier data; applyCountryForms must run again afterwards so
                    // the static fields reflect the new forms.
                    localData = data;
                    successListener.onRequestSuccess();
                })
                .onError(error -> {
                    // On failure localData keeps its previous value, so hasLocalData may still
                    // return true.
                    successListener.onRequestFail();
                })
                .execute(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * Key under which both the fallback form in the service data and the built-in field order are
     * stored.
     */
    private static final String DEFAULT_COUNTRY_LABEL = "default";
    // 默认字段顺序
    public static void initDefaultFieldOrder() {
        // Positions 1 to 8 give the built-in field sequence used when no country order has been
        // parsed.
        Map<Integer, String> fieldOrder = new HashMap<>(8);
        fieldOrder.put(1, "address.country");
        fieldOrder.put(2, "contact.fullName");
        fieldOrder.put(3, "contact.mobileNo");
        fieldOrder.put(4, "address.address1");
        fieldOrder.put(5, "address.address2");
        fieldOrder.put(6, "address.province");
        fieldOrder.put(7, "address.city");
        fieldOrder.put(8, "address.postCode");
        // The list comes straight from the map's entry set, without the sort that parseFormFields
        // applies.
        fieldOrders.put(DEFAULT_COUNTRY_LABEL, new ArrayList<>(fieldOrder.entrySet()));
    }

    // 根据国家和默认值，获取字段顺序
    public static List<Map.Entry<Integer, String>> getFieldOrder(String selectCountryCode) {
        // Prefers the order parsed for the country, then the default one; the result is null if
        // neither exists, for example before initDefaultFieldOrder runs.
        return fieldOrders.get(selectCountryCode) != null
                ? fieldOrders.get(selectCountryCode)
                : fieldOrders.get(DEFAULT_COUNTRY_LABEL);
    }

    public static String formatAddress(ShippingAddressInfo.AddressBean addressBean) {
        // Joins parts with ", " in this order: address2, address, city, province, zip, country.
        // Example: "Apt 5", "1 Main St", "Springfield", "IL", "62701", "United States" give "Apt
        // 5, 1 Main St, Springfield, IL, 62701, United States"; empty optional parts are skipped
        // along with their separator.
        if (addressBean == null) return "";
        StringBuilder addressInfo = new StringBuilder();
        if (!TextUtils.isEmpty(addressBean.address2)) {
            addressInfo.append(addressBean.address2).append(", ");
        }
        addressInfo.append(addressBean.address);
        if (addressBean.city != null && !TextUtils.isEmpty(addressBean.city.name)) {
            addressInfo.append(", ");
            addressInfo.append(addressBean.city.name);
        }
        if (addressBean.province != null && !TextUtils.isEmpty(addressBean.province.name)) {
            addressInfo.append(", ");
            addressInfo.append(addressBean.province.name);
        }
        if (!TextUtils.isEmpty(addressBean.zip)) {
            addressInfo.append(", ");
            addressInfo.append(addressBean.zip);
        }
        // The country part is added whenever the country object exists, without the emptiness
        // check the other parts get.
        if (addressBean.country != null) {
            addressInfo.append(", ");
            addressInfo.append(addressBean.country.name);
        }
        return addressInfo.toString();
    }

    public static SpannableString highlightAddress(Context context, ShippingAddressInfo.AddressBean addressBean, List<String> wordIds) {
        // Builds the same text as formatAddress, then styles the value of each field key listed in
        // wordIds.
        String address = formatAddress(addressBean);
        SpannableString spannableString = new SpannableString(address);

        String country = addressBean.country != null ? addressBean.country.name : null;
        String province = addressBean.province != null ? addressBean.province.name : null;
        String city = addressBean.city != null ? addressBean.city.name : null;
        String address1 = addressBean.address;
        String address2 = addressBean.address2;
        String postCode = addressBean.zip;

        // Each key is checked independently, so several fields can be highlighted in one string.
        if (wordIds.contains("address.country")) {
            applyHighlight(context, spannableString, address, country);
        }
        if (wordIds.contains("address.province")) {
            applyHighlight(context, spannableString, address, province);
        }
        if (wordIds.contains("address.city")) {
            applyHighlight(context, spannableString, address, city);
        }
        if (wordIds.contains("address.address1")) {
            applyHighlight(context, spannableString, address, address1);
        }
        if (wordIds.contains("address.address2")) {
            applyHighlight(context, spannableString, address, address2);
        }
        if (wordIds.contains("address.postCode")) {
            applyHighlight(context, spannableString, address, postCode);
        }

        return spannableString;
    }

    public static void applyHighlight(Context context, SpannableString spannableString, String fullAddress, String segment) {
        if (!TextUtils.isEmpty(segment)) {
            // Case-insensitive search for the first occurrence only: with address "12 York Rd" and
            // city "York", the city highlight lands inside the street text because that occurrence
            // comes first.
            int start = fullAddress.toLowerCase().indexOf(segment.toLowerCase());
            int end = start + segment.length();
            // Skips segments that are not found; the span flags keep the styling from spreading
            // onto text later inserted at either edge.
            if (start >= 0) {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.change_content_green)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /** 请求分国家接口数据 */
    public interface OnRequestLocalDataSuccess{
        /**
         * Called from loadLocalData's callbacks: success after localData has been replaced,
         * failure with localData unchanged.
         */
        void onRequestSuccess();
        void onRequestFail();
    }
}
