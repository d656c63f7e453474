// Stand-in for the ANR canary SDK's diagnosed ANR reason: its kind, whether threads deadlocked, the key
// thread and its top frame key; fixed answers for an empty trace, an unknown key thread, an all-native trace
// and an ANR of another package's process.
package com.alibaba.android.dingtalk.anrcanary.data;

public class DiagnosisANRReason {
    public static final DiagnosisANRReason REASON_EMPTY = new Builder().type(DiagnosisANRType.EMPTY).build();
    public static final DiagnosisANRReason REASON_UNKNOWN = new Builder().type(DiagnosisANRType.UNKNOWN).build();
    public static final DiagnosisANRReason REASON_NATIVE = new Builder().type(DiagnosisANRType.NATIVE).build();
    public static final DiagnosisANRReason REASON_DARK_INDUSTRY = new Builder().type(DiagnosisANRType.DARK_INDUSTRY).build();

    public final DiagnosisANRType type;
    public final boolean hasDeadLock;
    public final String threadName;
    public final int threadId;
    public final String keyElement;

    private DiagnosisANRReason(Builder b) {
        type = b.type;
        hasDeadLock = b.hasDeadLock;
        threadName = b.threadName;
        threadId = b.threadId;
        keyElement = b.keyElement;
    }

    /** "DiagnosisANR_<kind>", with "#<key frame>" when known (a form of this build's own). */
    public String getAnrSignature() {
        return "DiagnosisANR_" + type.name() + (keyElement == null ? "" : "#" + keyElement);
    }

    public static class Builder {
        private DiagnosisANRType type = DiagnosisANRType.UNKNOWN;
        private boolean hasDeadLock;
        private String threadName;
        private int threadId = -1;
        private String keyElement;

        public Builder type(DiagnosisANRType type) {
            this.type = type;
            return this;
        }

        public Builder hasDeadLock(boolean hasDeadLock) {
            this.hasDeadLock = hasDeadLock;
            return this;
        }

        public Builder threadName(String threadName) {
            this.threadName = threadName;
            return this;
        }

        public Builder threadId(int threadId) {
            this.threadId = threadId;
            return this;
        }

        public Builder keyElement(String keyElement) {
            this.keyElement = keyElement;
            return this;
        }

        public DiagnosisANRReason build() {
            return new DiagnosisANRReason(this);
        }
    }
}
