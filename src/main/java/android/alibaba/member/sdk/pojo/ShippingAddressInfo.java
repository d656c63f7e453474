package android.alibaba.member.sdk.pojo;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One consignee address of the member, as the address service keeps it.
 */
public class ShippingAddressInfo implements Serializable {
    public String addressSnapshotId;
    public String contactPerson;
    public String mobileNumber;
    public String countryCode;
    public String countryName;
    public String stateName;
    public String cityName;
    public String address1;
    public String address2;
    public String zip;
    public boolean isDefault;
    public String tagName;
    public boolean invalid;
    public String invalidReason;

    public String getMyAddressSnapshotId() {
        return addressSnapshotId;
    }

    public String getMyContractPersion() {
        return contactPerson;
    }

    public String getMyMobileNumber() {
        return mobileNumber;
    }

    public boolean getMyIsDefault() {
        return isDefault;
    }

    public String getMyTagName() {
        return tagName;
    }

    public boolean getInvalid() {
        return invalid;
    }

    public String getInvalidReason() {
        return invalidReason;
    }

    /** Street, city, state, zip and country on one line, skipping empty parts. */
    public String getCompactShippingAddress() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{address1, address2, cityName, stateName, zip, countryName}) {
            if (!TextUtils.isEmpty(part)) {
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
        if (this == o) {
            return true;
        }
        return o instanceof ShippingAddressInfo && addressSnapshotId != null
                && addressSnapshotId.equals(((ShippingAddressInfo) o).addressSnapshotId);
    }

    @Override
    public int hashCode() {
        return addressSnapshotId == null ? 0 : addressSnapshotId.hashCode();
    }
}
