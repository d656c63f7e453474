package android.alibaba.member.address.sdk.pojo;

import java.util.List;

/** The address form configuration per country: which fields, in which order, with which rules. */
public class LocalDataBean {
    public List<FormsDTO> forms;

    public static class FormsDTO {
        /** A country code, or "default" for the form of countries without their own. */
        public String countryCode;
        public boolean disabled;
        public boolean enableMultiLangInput;
        public boolean enableAssociation;
        public boolean enablePostCodeSearch;
        public List<FormFieldsDTO> formFields;

        public static class FormFieldsDTO {
            public int order;
            /** e.g. "address.country", "contact.fullName", "address.postCode". */
            public String fieldKey;
            public String fieldLabel;
            public String fieldPlaceholder;
            public String fieldHint;
            public RuleDTO rule;

            public static class RuleDTO {
                public boolean checkRegExp;
                public boolean requireNotNull;
                public List<LocalFormFieldRuleRegExpDto> regExps;

                public static class LocalFormFieldRuleRegExpDto {
                    public String regExp;
                    public String checkFailedTipsText;
                    public String checkFailedTipsMdsKey;
                }
            }
        }
    }
}
