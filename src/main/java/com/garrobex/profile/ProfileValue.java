package com.garrobex.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ProfileValue is an abstract representation of the value of properties related to the active profile.
 */
public final class ProfileValue implements Parcelable{
    public long serialNumber = 0L;

    /**
     * Instances are created only through fromSerialNumber or the CREATOR.
     */
    private ProfileValue(){
    }

    /**
     * Reads the single long written by writeToParcel.
     */
    private ProfileValue(Parcel in){
        serialNumber = in.readLong();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality and hashing depend only on serialNumber. Long.hashCode folds the high half into the
     * low half, so serial 5 hashes to 5.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileValue && ((ProfileValue)o).serialNumber == this.serialNumber;
    }

    /**
     * Create an instance of ProfileValue based on the given serial number.
     *
     * @param serialNumber Desired serial number.
     *
     * @return an instance of ProfileValue.
     */
    public static ProfileValue fromSerialNumber(long serialNumber) {
        ProfileValue value = new ProfileValue();
        value.serialNumber = serialNumber;
        return value;
    }

    @Override
    public int hashCode() {

        return ((Long)serialNumber).hashCode();
    }

    @Override
    public String toString(){
        return "SerialNumber: " + String.valueOf(serialNumber);
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(serialNumber);
    }

    public static final Creator<ProfileValue> CREATOR = new Creator<ProfileValue>() {
        @Override
        public ProfileValue createFromParcel(Parcel in) {
            return parse(in);
        }

        @Override
        public ProfileValue[] newArray(int size) {
            return allocate(size);
        }

        public ProfileValue parse(Parcel in) {
            return new ProfileValue(in);
        }

        public ProfileValue[] allocate(int size) {
            return new ProfileValue[size];
        }
    };
}
