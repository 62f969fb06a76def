/*
 * Models one runtime permission entry: the attributes given through Builder (name, required flag,
 * SDK level, description, learn-more topic, rationale flag) plus package-private status (state,
 * requested) that changes as a request proceeds. Instances are Parcelable, so writeToParcel and
 * the Parcel constructor must handle fields in the same order. equals and hashCode cover the
 * Builder attributes but not state or requested, so two entries that differ only in status compare
 * equal.
 */
package com.garrobex.runtimepermissions;

import android.os.Parcel;
import android.os.Parcelable;

public class Permission implements Parcelable {

    /**
     * The internal list of permission state.
     */
    enum PermissionState {
        /**
         * Order matters: the parcel stores a constant by its ordinal, so reordering or inserting
         * constants changes what earlier written parcels decode to.
         */
        Unknown,
        Granted,
        Denied,
        Blocked,
    }

    private final String name;
    private final boolean required;
    private final int sdkVersion;
    private final String description;
    private final LearnMoreActivity.LearnMoreTopic learnMore;
    /**
     * Starts as Unknown for built instances and, after construction, changes only through
     * setState.
     */
    private PermissionState state;
    private boolean requested;
    private boolean shownRationale;

    /**
     * Reads fields in exactly the order writeToParcel writes them; Parcel reads are positional, so
     * one mismatch shifts every later value.
     */
    private Permission(Parcel in) {
        name = in.readString();
        required = in.readByte() != 0;
        sdkVersion = in.readInt();
        description = in.readString();
        // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
        state = PermissionState.values()[in.readInt()];
        requested = in.readByte() != 0;
        // A null string marks a missing topic; otherwise valueOf turns the stored name back into
        // the constant and throws if no constant has that name.
        String learnMoreTopic = in.readString();
        if (learnMoreTopic != null) {
            learnMore = LearnMoreActivity.LearnMoreTopic.valueOf(learnMoreTopic);
        } else {
            learnMore = null;
        }
        shownRationale = in.readByte() != 0;
    }

    private Permission(Builder builder) {
        this.name = builder.name;
        this.required = builder.required;
        this.sdkVersion = builder.sdkVersion;
        this.description = builder.description;
        this.learnMore = builder.learnMore;
        this.shownRationale = builder.shownRationale;
        // requested is not assigned here, so a built instance starts unrequested (false).
        setState(PermissionState.Unknown);
    }

    public String getName() {
        return name;
    }

    void setState(PermissionState state) {
        this.state = state;
    }

    void setRequested(boolean requested) {
        this.requested = requested;
    }

    public boolean isRequired() {
        return required;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public LearnMoreActivity.LearnMoreTopic getLearnMore() {
        return learnMore;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Permission that = (Permission) o;

        // Compared in turn: required, sdkVersion, description (null-safe), learnMore,
        // shownRationale, then name.
        if (required != that.required) return false;
        if (sdkVersion != that.sdkVersion) return false;
        if (description == null && that.description != null) {
            return false;
        }
        if (description != null && !description.equals(that.description)) {
            return false;
        }
        // Enum constants are singletons, so a reference comparison is enough.
        if (learnMore != that.learnMore) return false;
        if (shownRationale != that.shownRationale) return false;
        // name is non-null for built instances because Builder rejects null and empty names.
        return name.equals(that.name);
    }

    public boolean isGranted() {
        return getState() == PermissionState.Granted;
    }

    PermissionState getState() {
        return state;
    }

    boolean isRequested() {
        return requested;
    }

    @Override
    public int hashCode() {
        // Mixes the fields equals compares using the 31 multiplier; a null description or
        // learnMore is skipped rather than mixed in as 0. Example: with name hash h, required true
        // and sdkVersion 0, the first three steps give (31*h+1)*31.
        int result = name.hashCode();
        result = 31 * result + (required ? 1 : 0);
        result = 31 * result + sdkVersion;
        if (description != null) {
            result = 31 * result + description.hashCode();
        }
        if (learnMore != null) {
            result = 31 * result + learnMore.hashCode();
        }
        result = 31 * result + (shownRationale ? 1 : 0);
        return result;
    }

    boolean isShownRationale() {
        return shownRationale;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeInt(sdkVersion);
        dest.writeString(description);
        dest.writeInt(state.ordinal());
        dest.writeByte((byte) (requested ? 1 : 0));
        // Written with toString and restored with valueOf in the Parcel constructor, so both must
        // produce the constant's name; null is written as-is to mark no topic.
        dest.writeString(learnMore != null ? learnMore.toString() : null);
        dest.writeByte((byte) (shownRationale ? 1 : 0));
    }

    public static final Parcelable.Creator<Permission> CREATOR =
            new Parcelable.Creator<Permission>() {
                @Override
                public Permission createFromParcel(Parcel in) {
                    return new Permission(in);
                }

                @Override
                public Permission[] newArray(int size) {
                    return new Permission[size];
                }
            };

    /**
     * Only the name is mandatory; the other attributes keep their Java defaults (false, 0, null)
     * unless set.
     */
    public static class Builder {

        private final String name;
        private boolean required;
        private int sdkVersion;
        private String description;
        private LearnMoreActivity.LearnMoreTopic learnMore;
        private boolean shownRationale;

        public Builder(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("Invalid permission name");
            }
            this.name = name;
        }

        public Builder setRequired(boolean required) {
            this.required = required;
            return this;
        }

        public Permission build() {
            return new Permission(this);
        }

        public Builder setShownRationale(boolean shownRationale) {
            this.shownRationale = shownRationale;
            return this;
        }
    }
}
