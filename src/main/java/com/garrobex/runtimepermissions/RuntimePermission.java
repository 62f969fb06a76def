package com.garrobex.runtimepermissions;

import android.os.Parcel;
import android.os.Parcelable;

/*!
 * This class represents runtime permissions objects, along with information
 * pertaining to each.
 */
public class RuntimePermission implements Parcelable {
    /**
     * Status is parceled by ordinal, so reordering or inserting constants changes how existing
     * parcels are read. Appending at the end keeps them readable.
     */
    enum PermissionStatus {
        Unknown,
        Granted,
        Denied,
        Blocked,
    }

    private final String permissionName;
    private final boolean required;
    private final int descriptionResId;
    private final String description;
    private PermissionStatus status;
    private boolean rationaleShown;
    private final LearnMoreActivity.LearnMoreTopic learnMoreTopic;

    /**
     * Initializes a new RuntimePermission from a Parcel.
     * @param in Parcel from which to extract data.
     */
    private RuntimePermission(Parcel in) {
        this.permissionName = in.readString();
        this.required = in.readByte() != 0;
        this.descriptionResId = in.readInt();
        this.description = in.readString();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        this.status = PermissionStatus.values()[in.readInt()];
        this.rationaleShown = in.readByte() != 0;
        // A null string means no topic. valueOf expects a constant name, so this relies on the
        // topic's toString returning that name. An unknown name throws IllegalArgumentException.
        String learnMoreTopicString = in.readString();
        if (learnMoreTopicString != null) {
            this.learnMoreTopic = LearnMoreActivity.LearnMoreTopic.valueOf(learnMoreTopicString);
        } else {
            this.learnMoreTopic = null;
        }
    }

    /**
     * Gets the name of the permission.
     * @return The permissionName.
     */
    public String getName() {
        return permissionName;
    }

    /**
     * Gets a value indicating whether the permission is required.
     * @return A required value.
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Gets the ID of the resource representing the description of the permission.
     * @return The descriptionResId value.
     */
    public int getDescriptionResId() {
        return descriptionResId;
    }

    /**
     * Gets a human-readable version of the description of the permission.
     * @return The description value.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the identifier of the topic that should be displayed to the user
     * to learn more about the permission.
     * @return An optional value.
     */
    public LearnMoreActivity.LearnMoreTopic getLearnMoreTopic() {
        return learnMoreTopic;
    }

    /**
     * Gets a value indicating whether the permission has been granted.
     * @return A granted value.
     */
    public boolean isGranted() {
        return getStatus() == PermissionStatus.Granted;
    }

    PermissionStatus getStatus() {
        return status;
    }

    void setStatus(PermissionStatus status) {
        this.status = status;
    }

    boolean isRationaleShown() {
        return rationaleShown;
    }

    /**
     * Sets a value indicating whether the rationale is shown.
     * @param rationaleShown A rationaleShown value to store.
     */
    void setRationaleShown(boolean rationaleShown) {
        this.rationaleShown = rationaleShown;
    }

    /**
     * status and rationaleShown are left out, so a permission stays equal to itself as its status
     * changes during a request. description may be null; permissionName must not be.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RuntimePermission that = (RuntimePermission) o;

        if (required != that.required) return false;
        if (descriptionResId != that.descriptionResId) return false;
        if (description == null && that.description != null) return false;
        if (description != null && !description.equals(that.description)) return false;
        if (learnMoreTopic != that.learnMoreTopic) return false;

        if (!permissionName.equals(that.permissionName)) return false;

        return true;
    }

    /**
     * Covers the same fields as equals. A null description or topic is skipped rather than mixed
     * in.
     */
    @Override
    public int hashCode() {
        int result = permissionName.hashCode();
        result = 31 * result + (required ? 1 : 0);
        result = 31 * result + descriptionResId;
        if (description != null) {
            result = 31 * result + description.hashCode();
        }

        if (learnMoreTopic != null) {
            result = 31 * result + learnMoreTopic.hashCode();
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * status must be non-null here. Field order must match the Parcel constructor. Booleans are
     * written as single bytes and read back as true for any non-zero value.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(permissionName);
        out.writeByte((byte) (required ? 1 : 0));
        out.writeInt(descriptionResId);
        out.writeString(description);
        out.writeInt(this.status.ordinal());
        out.writeByte((byte) (rationaleShown ? 1 : 0));
        out.writeString(learnMoreTopic != null ? learnMoreTopic.toString() : null);
    }

    /**
     * A CREATOR for this Parcelable class
     */
    public static final Creator<RuntimePermission> CREATOR = new Creator<RuntimePermission>() {
        @Override
        public RuntimePermission createFromParcel(Parcel in) {
            return parse(in);
        }

        @Override
        public RuntimePermission[] newArray(int size) {
            return allocate(size);
        }

        public RuntimePermission parse(Parcel in) {
            return new RuntimePermission(in);
        }

        public RuntimePermission[] allocate(int size) {
            return new RuntimePermission[size];
        }
    };


}
