package android.alibaba.member.sdk.pojo;

import java.util.List;

/**
 * Terms a new member has to accept, each with its text key and checkbox rules.
 */
public class Agreements {
    public List<Agreement> agreementList;

    public static class Agreement {
        public String id;
        public String mcmsKey;
        public boolean defaultCheck;
        public boolean required;
    }
}
