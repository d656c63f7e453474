package android.alibaba.member.sdk.pojo;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * One consignee address of the member, as the address service keeps it: the contact, the postal
 * address ({@link AddressBean}, with country, province and city as code/name pairs), the default
 * flag and tag; when saving, the save options and, in the answer, the service's corrected address.
 */
public class ShippingAddressInfo implements Serializable {
    /** Local id of the form being edited (0 for every address the service gives); drafts are keyed by it. */
    public long id;
    /**
     * This is the only field equals and hashCode look at; the local id and every other field play
     * no part in equality.
     */
    public String addressSnapshotId;
    public String contactPerson;
    public String mobileNumber;
    /**
     * Written by setMyCountryPhoneCode and read by getMyMobileCountryCode; it is separate from the
     * address country code, which lives in address.country.
     */
    public String mobileCountryCode;
    public boolean isDefault;
    public String tagName;
    public String tagCode;
    public boolean invalid;
    public String invalidReason;
    public AddressBean address;
    public AddressCorrectedInfo addressCorrectedInfo;

    // Save options sent with create/update.
    public String scene;
    public boolean requireCorrection;
    public String correctionOperationType;
    public String addressPageId;
    public boolean fromActualPlace;
    public String chosenFuzzyResult;
    public String chosenZipSearchResult;

    /** A country, province or city: its code and names. */
    public static class RegionBean implements Serializable {
        public String code;
        public String name;
        public String localLangName;
    }

    /** The postal part of an address. */
    public static class AddressBean implements Serializable {
        /**
         * Each region may be null: getters check for that, and setters fill it in through
         * region().
         */
        public RegionBean country;
        public RegionBean province;
        public RegionBean city;
        public String address;
        public String address2;
        public String zip;
    }

    /** The service's correction of an address: what was sent, what it suggests, which fields changed. */
    public static class AddressCorrectedInfo implements Serializable {
        public AddressBean srcAddress;
        public AddressBean correctedAddress;
        public List<String> changedFields;
    }

    /**
     * Creates the AddressBean on the first write so setters never dereference null. Getters read
     * the field directly, so reading a blank object leaves address null.
     */
    private AddressBean address() {
        if (address == null) {
            address = new AddressBean();
        }
        return address;
    }

    /**
     * Hands back the region unchanged, or a new blank one when it is null. Callers store the
     * result back, which changes nothing when the region already exists.
     */
    private static RegionBean region(RegionBean region) {
        return region == null ? new RegionBean() : region;
    }

    public String getMyAddressSnapshotId() {
        return addressSnapshotId;
    }

    public String getMyContractPersion() {
        return contactPerson;
    }

    public void setMyContractName(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getMyMobileNumber() {
        return mobileNumber;
    }

    public void setMyMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getMyMobileCountryCode() {
        return mobileCountryCode;
    }

    public void setMyCountryPhoneCode(String phoneCode) {
        this.mobileCountryCode = phoneCode;
    }

    public boolean getMyIsDefault() {
        return isDefault;
    }

    public void setMyDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getMyTagName() {
        return tagName;
    }

    public void setMyTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getMyTagCode() {
        return tagCode;
    }

    public void setMyTagCode(String tagCode) {
        this.tagCode = tagCode;
    }

    public boolean getInvalid() {
        return invalid;
    }

    public String getInvalidReason() {
        return invalidReason;
    }

    public String getMyCountryCode() {
        // Null if either the address or its country is missing, so callers must handle null as
        // well as an empty code.
        return address == null || address.country == null ? null : address.country.code;
    }

    public void setMyCountryCode(String code) {
        // address() must run first because it assigns the field, which keeps the direct
        // address.country access on the next line from being null. On a blank object, this one
        // call builds both the AddressBean and the country RegionBean.
        address().country = region(address().country);
        address.country.code = code;
    }

    public String getMyCountryName() {
        return address == null || address.country == null ? null : address.country.name;
    }

    public void setMyCountryName(String name) {
        address().country = region(address().country);
        address.country.name = name;
    }

    public String getMyCountryLocalLangName() {
        return address == null || address.country == null ? null : address.country.localLangName;
    }

    public void setMyCountryLocalLangName(String name) {
        address().country = region(address().country);
        address.country.localLangName = name;
    }

    /**
     * The state accessors map onto address.province.
     */
    public String getMyStateCode() {
        return address == null || address.province == null ? null : address.province.code;
    }

    public void setMyStateCode(String code) {
        address().province = region(address().province);
        address.province.code = code;
    }

    public String getMyStateName() {
        return address == null || address.province == null ? null : address.province.name;
    }

    public void setMyStateName(String name) {
        address().province = region(address().province);
        address.province.name = name;
    }

    public void setMyStateLocalLangName(String name) {
        address().province = region(address().province);
        address.province.localLangName = name;
    }

    public String getMyCityCode() {
        return address == null || address.city == null ? null : address.city.code;
    }

    public void setMyCityCode(String code) {
        address().city = region(address().city);
        address.city.code = code;
    }

    public String getMyCityName() {
        return address == null || address.city == null ? null : address.city.name;
    }

    public void setMyCityName(String name) {
        address().city = region(address().city);
        address.city.name = name;
    }

    public String getMyCityLocalLangName() {
        return address == null || address.city == null ? null : address.city.localLangName;
    }

    public void setMyCityLocalLangName(String name) {
        address().city = region(address().city);
        address.city.localLangName = name;
    }

    public String getMyAddress1() {
        return address == null ? null : address.address;
    }

    public void setMyAddress1(String address1) {
        address().address = address1;
    }

    public String getMyAddress2() {
        return address == null ? null : address.address2;
    }

    public void setMyAddress2(String address2) {
        address().address2 = address2;
    }

    public String getMyZip() {
        return address == null ? null : address.zip;
    }

    public void setMyZipCode(String zip) {
        address().zip = zip;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setRequireCorrection(boolean requireCorrection) {
        this.requireCorrection = requireCorrection;
    }

    public void setCorrectionOperationType(String correctionOperationType) {
        this.correctionOperationType = correctionOperationType;
    }

    public void setAddressPageId(String addressPageId) {
        this.addressPageId = addressPageId;
    }

    public void setMyFromActualPlace(boolean fromActualPlace) {
        this.fromActualPlace = fromActualPlace;
    }

    public void setChosenFuzzyResult(String chosenFuzzyResult) {
        this.chosenFuzzyResult = chosenFuzzyResult;
    }

    public void setChosenZipSearchResult(String chosenZipSearchResult) {
        this.chosenZipSearchResult = chosenZipSearchResult;
    }

    /** Street, city, state, zip and country on one line, skipping empty parts. */
    public String getCompactShippingAddress() {
        StringBuilder sb = new StringBuilder();
        // Order is street, second line, city, state, zip, country. Example: "12 Main St", "",
        // "Springfield", null, "12345", "United States" gives "12 Main St, Springfield, 12345,
        // United States".
        for (String part : new String[]{getMyAddress1(), getMyAddress2(), getMyCityName(), getMyStateName(), getMyZip(), getMyCountryName()}) {
            // TextUtils.isEmpty drops null and "", but a whitespace-only part such as " " is kept.
            if (!TextUtils.isEmpty(part)) {
                // The separator goes before every kept part except the first, so there is never a
                // leading or trailing comma. If every part is empty the result is "".
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // The same reference counts as equal even when addressSnapshotId is null.
        if (this == o) {
            return true;
        }
        // Two distinct objects that both lack a snapshot id are never equal, whatever their other
        // fields hold.
        return o instanceof ShippingAddressInfo && addressSnapshotId != null
                && addressSnapshotId.equals(((ShippingAddressInfo) o).addressSnapshotId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal objects share a non-null id and therefore a hash.
        // Every object without an id hashes to 0.
        return addressSnapshotId == null ? 0 : addressSnapshotId.hashCode();
    }
}
