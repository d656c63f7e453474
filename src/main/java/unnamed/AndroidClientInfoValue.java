/*
 * Holds one immutable snapshot of Android client details: an Integer SDK version plus eleven
 * nullable strings such as model, device, locale and mccMnc, each exposed through a ClientInfo
 * getter. Instances come either from the twelve-argument constructor or from the nested Builder,
 * whose chained setters fill its own fields until build copies them into a new instance. equals,
 * hashCode and toString visit the fields in the same order, so two instances with matching fields
 * compare equal and hash alike.
 */
package unnamed;

import androidx.annotation.Nullable;

public final class AndroidClientInfoValue extends ClientInfo {
    /**
     * Every field is public final and set once in the constructor; any of them may be null, and
     * the getters below return them unchanged.
     */
    public final Integer sdkVersion;
    public final String model;
    public final String hardware;
    public final String device;
    public final String product;
    public final String osBuild;
    public final String manufacturer;
    public final String fingerprint;
    public final String locale;
    public final String country;
    public final String mccMnc;
    public final String applicationBuild;

    @Nullable
    @Override
    public String getHardware() {
        return this.hardware;
    }

    @Nullable
    @Override
    public String getDevice() {
        return this.device;
    }

    @Nullable
    @Override
    public String getProduct() {
        return this.product;
    }

    @Nullable
    @Override
    public String getOsBuild() {
        return this.osBuild;
    }

    @Nullable
    @Override
    public String getFingerprint() {
        return this.fingerprint;
    }

    @Nullable
    @Override
    public String getApplicationBuild() {
        return this.applicationBuild;
    }

    @Nullable
    @Override
    public String getManufacturer() {
        return this.manufacturer;
    }

    @Nullable
    @Override
    public String getCountry() {
        return this.country;
    }

    @Nullable
    @Override
    public String getLocale() {
        return this.locale;
    }

    @Nullable
    @Override
    public String getMccMnc() {
        return this.mccMnc;
    }

    @Nullable
    @Override
    public String getModel() {
        return this.model;
    }

    @Nullable
    @Override
    public Integer getSdkVersion() {
        return this.sdkVersion;
    }

    /**
     * Accepts any ClientInfo, not only this class, and reads the other side through its getters,
     * so an object of another ClientInfo subclass equals this one when all twelve getters agree.
     */
    @Override
    public boolean equals(Object o2) {
        // The same reference returns true at once without reading any field.
        if (o2 == this) {
            return true;
        }
        // Anything that is not a ClientInfo, null included, goes straight to false, because
        // instanceof is false for null.
        if (o2 instanceof ClientInfo) {
            ClientInfo clientInfo2 = (ClientInfo) o2;
            // Each level compares one field null-safely: a null field matches only a null getter
            // result, otherwise equals decides. The first mismatch skips every remaining level and
            // ends at return false.
            if (this.sdkVersion == null ? clientInfo2.getSdkVersion() == null : this.sdkVersion.equals(clientInfo2.getSdkVersion())) {
                if (this.model == null ? clientInfo2.getModel() == null : this.model.equals(clientInfo2.getModel())) {
                    if (this.hardware == null ? clientInfo2.getHardware() == null : this.hardware.equals(clientInfo2.getHardware())) {
                        if (this.device == null ? clientInfo2.getDevice() == null : this.device.equals(clientInfo2.getDevice())) {
                            if (this.product == null ? clientInfo2.getProduct() == null : this.product.equals(clientInfo2.getProduct())) {
                                if (this.osBuild == null ? clientInfo2.getOsBuild() == null : this.osBuild.equals(clientInfo2.getOsBuild())) {
                                    if (this.manufacturer == null ? clientInfo2.getManufacturer() == null : this.manufacturer.equals(clientInfo2.getManufacturer())) {
                                        if (this.fingerprint == null ? clientInfo2.getFingerprint() == null : this.fingerprint.equals(clientInfo2.getFingerprint())) {
                                            if (this.locale == null ? clientInfo2.getLocale() == null : this.locale.equals(clientInfo2.getLocale())) {
                                                if (this.country == null ? clientInfo2.getCountry() == null : this.country.equals(clientInfo2.getCountry())) {
                                                    if (this.mccMnc == null ? clientInfo2.getMccMnc() == null : this.mccMnc.equals(clientInfo2.getMccMnc())) {
                                                        // Reached only when all twelve fields match.
                                                        if (this.applicationBuild == null ? clientInfo2.getApplicationBuild() == null : this.applicationBuild.equals(clientInfo2.getApplicationBuild())) return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Seeds h with 1000003, then for each field, in the order equals checks them, XORs in the
     * field's hash and multiplies by 1000003, letting the int wrap on overflow. For sdkVersion 30
     * the first step gives 1000003 ^ 30 = 1000029 before the multiply.
     */
    @Override
    public int hashCode() {
        int h = 1000003;
        // A null field contributes 0, consistent with equals treating two nulls as equal.
        h ^= this.sdkVersion == null ? 0 : this.sdkVersion.hashCode();
        h *= 1000003;
        h ^= this.model == null ? 0 : this.model.hashCode();
        h *= 1000003;
        h ^= this.hardware == null ? 0 : this.hardware.hashCode();
        h *= 1000003;
        h ^= this.device == null ? 0 : this.device.hashCode();
        h *= 1000003;
        h ^= this.product == null ? 0 : this.product.hashCode();
        h *= 1000003;
        h ^= this.osBuild == null ? 0 : this.osBuild.hashCode();
        h *= 1000003;
        h ^= this.manufacturer == null ? 0 : this.manufacturer.hashCode();
        h *= 1000003;
        h ^= this.fingerprint == null ? 0 : this.fingerprint.hashCode();
        h *= 1000003;
        h ^= this.locale == null ? 0 : this.locale.hashCode();
        h *= 1000003;
        h ^= this.country == null ? 0 : this.country.hashCode();
        h *= 1000003;
        h ^= this.mccMnc == null ? 0 : this.mccMnc.hashCode();
        h *= 1000003;
        // No multiply follows the last field, so applicationBuild's hash is XORed straight into
        // the returned value.
        h ^= this.applicationBuild == null ? 0 : this.applicationBuild.hashCode();
        return h;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and the label reads AndroidClientInfo without the
        // Value suffix.
        return "AndroidClientInfo{sdkVersion=" + this.sdkVersion + ", model=" + this.model + ", hardware=" + this.hardware + ", device=" + this.device + ", product=" + this.product + ", osBuild=" + this.osBuild + ", manufacturer=" + this.manufacturer + ", fingerprint=" + this.fingerprint + ", locale=" + this.locale + ", country=" + this.country + ", mccMnc=" + this.mccMnc + ", applicationBuild=" + this.applicationBuild + "}";
    }

    /**
     * Mutable collector for the same twelve fields; each starts null and stays null unless its
     * setter is called.
     */
    public static final class Builder extends ClientInfo.Builder {
        @Nullable
        public Integer sdkVersion;
        @Nullable
        public String model;
        @Nullable
        public String hardware;
        @Nullable
        public String device;
        @Nullable
        public String product;
        @Nullable
        public String osBuild;
        @Nullable
        public String manufacturer;
        @Nullable
        public String fingerprint;
        @Nullable
        public String locale;
        @Nullable
        public String country;
        @Nullable
        public String mccMnc;
        @Nullable
        public String applicationBuild;

        /**
         * Each setter stores its argument as given, null included, and returns this builder so
         * calls can be chained in any order; calling one twice keeps the last value.
         */
        @Override
        public ClientInfo.Builder setHardware(@Nullable String hardware) {
            this.hardware = hardware;
            return this;
        }

        @Override
        public ClientInfo.Builder setDevice(@Nullable String device) {
            this.device = device;
            return this;
        }

        @Override
        public ClientInfo.Builder setProduct(@Nullable String product) {
            this.product = product;
            return this;
        }

        @Override
        public ClientInfo.Builder setOsBuild(@Nullable String osBuild) {
            this.osBuild = osBuild;
            return this;
        }

        @Override
        public ClientInfo.Builder setFingerprint(@Nullable String fingerprint) {
            this.fingerprint = fingerprint;
            return this;
        }

        @Override
        public ClientInfo.Builder setApplicationBuild(@Nullable String applicationBuild) {
            this.applicationBuild = applicationBuild;
            return this;
        }

        @Override
        public ClientInfo.Builder setManufacturer(@Nullable String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        @Override
        public ClientInfo.Builder setCountry(@Nullable String country) {
            this.country = country;
            return this;
        }

        @Override
        public ClientInfo.Builder setLocale(@Nullable String locale) {
            this.locale = locale;
            return this;
        }

        @Override
        public ClientInfo.Builder setMccMnc(@Nullable String mccMnc) {
            this.mccMnc = mccMnc;
            return this;
        }

        @Override
        public ClientInfo.Builder setModel(@Nullable String model) {
            this.model = model;
            return this;
        }

        @Override
        public ClientInfo.Builder setSdkVersion(@Nullable Integer sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        /**
         * Copies the current field values into a new instance without resetting the builder, so
         * further setter calls and another build produce a separate value and leave earlier
         * results untouched.
         */
        @Override
        public ClientInfo build() {
            return new AndroidClientInfoValue(this.sdkVersion, this.model, this.hardware, this.device, this.product, this.osBuild, this.manufacturer, this.fingerprint, this.locale, this.country, this.mccMnc, this.applicationBuild);
        }
    }

    /**
     * Stores each argument without checks; arguments are positional, so their order must match the
     * order build passes the builder's fields.
     */
    public AndroidClientInfoValue(@Nullable Integer sdkVersion, @Nullable String model, @Nullable String hardware, @Nullable String device, @Nullable String product, @Nullable String osBuild, @Nullable String manufacturer, @Nullable String fingerprint, @Nullable String locale, @Nullable String country, @Nullable String mccMnc, @Nullable String applicationBuild) {
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
        this.locale = locale;
        this.country = country;
        this.mccMnc = mccMnc;
        this.applicationBuild = applicationBuild;
    }
}
