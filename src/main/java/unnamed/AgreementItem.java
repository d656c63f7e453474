package unnamed;

/**
 * One term of the login agreement: the key of its text, its id, how its checkbox behaves, and
 * whether the user has ticked it (starting from its default).
 */
public class AgreementItem {
    private final String agreementContentKey;
    private final String agreementId;
    private final boolean isDefaultChecked;
    private final boolean isShowCheckbox;
    private final boolean isMustChecked;
    private boolean checked;

    public AgreementItem(String agreementContentKey, String agreementId, boolean isDefaultChecked,
                         boolean isShowCheckbox, boolean isMustChecked) {
        this.agreementContentKey = agreementContentKey;
        this.agreementId = agreementId;
        this.isDefaultChecked = isDefaultChecked;
        this.isShowCheckbox = isShowCheckbox;
        this.isMustChecked = isMustChecked;
        this.checked = isDefaultChecked;
    }

    public String getAgreementContentKey() {
        return agreementContentKey;
    }

    public String getContentKey() {
        return agreementContentKey;
    }

    public String getAgreementId() {
        return agreementId;
    }

    public boolean isDefaultChecked() {
        return isDefaultChecked;
    }

    public boolean isShowCheckbox() {
        return isShowCheckbox;
    }

    public boolean isMustChecked() {
        return isMustChecked;
    }

    /** A term that must be ticked before sign-in continues. */
    public boolean isRequired() {
        return isMustChecked;
    }

    public boolean isMandatory() {
        return isMustChecked;
    }

    public boolean isChecked() {
        return checked;
    }

    /** The agreement's name: its content key (e.g. "marketing_updates"). */
    public String getName() {
        return agreementContentKey;
    }

    public void setSelected(boolean selected) {
        setChecked(selected);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
