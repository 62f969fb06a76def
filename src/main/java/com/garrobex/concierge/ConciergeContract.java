/*
 * Holds constants and a parcelable result type that callers share. Three permission sets (all,
 * phone and location) each come as three parallel arrays: permission names, string resource IDs
 * saying why each is needed, and the learn-more topic, matched by index.
 * ConciergeLicenseQueryResult moves license details through a Parcel and, via toBundle and
 * fromBundle, through a Bundle under one fixed key.
 */
package com.garrobex.concierge;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.runtimepermissions.LearnMoreActivity;

/**
* This class defines the contract for Concierge.
*/
public final class ConciergeContract {

    /**
     * Index i here lines up with index i in permissionNeedIds and permissionGroups, so all three
     * must keep eleven entries in the same order; for example index 4, READ_PHONE_STATE, pairs
     * with the phone string and the PHONE topic.
     */
    public static final String[] allPermissions = {
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS,
            android.Manifest.permission.GET_ACCOUNTS,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_CALL_LOG,
            android.Manifest.permission.WRITE_CALL_LOG,
            android.Manifest.permission.READ_SMS,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] phonePermissions = {
            android.Manifest.permission.READ_PHONE_STATE
    };

    public static final String[] locationPermissions = {
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Several permissions share one message: indexes 1 to 3 all use the contacts text and indexes
     * 4 to 7 the phone text.
     */
    public static final int[] permissionNeedIds = {
            R.string.apiconcierge_needs_calendar,
            R.string.apiconcierge_needs_contacts,
            R.string.apiconcierge_needs_contacts,
            R.string.apiconcierge_needs_contacts,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_sms,
            R.string.apiconcierge_needs_storage,
            R.string.apiconcierge_needs_storage
    };

    public static final int[] phoneNeedIds = {
            R.string.apiconcierge_needs_phone_ccl
    };

    /**
     * Coarse comes before fine, matching the order of locationPermissions.
     */
    public static final int[] locationNeedIds = {
            R.string.apiconcierge_needs_coarse_location,
            R.string.apiconcierge_needs_fine_location
    };

    /**
     * Repeated topics mirror the repeated messages in permissionNeedIds, one entry per permission.
     */
    public static final LearnMoreActivity.LearnMoreTopic[] permissionGroups = {
        LearnMoreActivity.LearnMoreTopic.CALENDAR,
        LearnMoreActivity.LearnMoreTopic.CONTACTS,
        LearnMoreActivity.LearnMoreTopic.CONTACTS,
        LearnMoreActivity.LearnMoreTopic.CONTACTS,
        LearnMoreActivity.LearnMoreTopic.PHONE,
        LearnMoreActivity.LearnMoreTopic.PHONE,
        LearnMoreActivity.LearnMoreTopic.PHONE,
        LearnMoreActivity.LearnMoreTopic.PHONE,
        LearnMoreActivity.LearnMoreTopic.SMS,
        LearnMoreActivity.LearnMoreTopic.STORAGE,
        LearnMoreActivity.LearnMoreTopic.STORAGE
    };

    public static final LearnMoreActivity.LearnMoreTopic[] phoneGroups = {
            LearnMoreActivity.LearnMoreTopic.PHONE
    };

    public static final LearnMoreActivity.LearnMoreTopic[] locationGroups = {
            LearnMoreActivity.LearnMoreTopic.LOCATION,
            LearnMoreActivity.LearnMoreTopic.LOCATION
    };

    /**
     * Result of a license query.
     */
    public static final class ConciergeLicenseQueryResult implements Parcelable {

        /**
         * createFromParcel goes through the private Parcel constructor, the only place the fields
         * are read back.
         */
        public static final Creator<ConciergeLicenseQueryResult> CREATOR =
                new Creator<ConciergeLicenseQueryResult>() {
                    @Override
                    public ConciergeLicenseQueryResult createFromParcel(final Parcel source) {
                        return new ConciergeLicenseQueryResult(source);
                    }

                    @Override
                    public ConciergeLicenseQueryResult[] newArray(final int size) {
                        return new ConciergeLicenseQueryResult[size];
                    }
                };

        /**
         * Package name of client app as indicated in query argument.
         */
        public String packageName;

        /**
         * State of the client app's subscription.
         */
        public SubscriptionState licenseState;

        /**
         * Trial period in days.
         */
        public int trialDays;

        /**
         * True if trial period has been extended.
         */
        public boolean trialExtended;

        /**
         * State of end user nag dialog.
         */
        public int nagState;

        public ConciergeLicenseQueryResult() {
            // Default constructor.
        }

        private ConciergeLicenseQueryResult(final Parcel source) {
            packageName = source.readString();
            // The state travels as the text written by licenseState.toString() and is turned back
            // with valueOf, so the text one side produces must be the text the other side accepts.
            licenseState = SubscriptionState.valueOf(
                    source.readString()
            );
            trialDays = source.readInt();
            // The boolean is stored as an int, 1 for true and 0 for false, and any non-zero value
            // reads back as true.
            trialExtended = (source.readInt() != 0);
            nagState = source.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Fields are written in the same order the Parcel constructor reads them: name, state,
            // trial days, extended flag, nag state. Reordering either side would misread every
            // later field.
            dest.writeString(packageName);
            dest.writeString(licenseState.toString());
            dest.writeInt(trialDays);
            dest.writeInt(trialExtended ? 1 : 0);
            dest.writeInt(nagState);
        }

        /**
         * Parse an object from a bundle.
         *
         * @param bundle Bundle containing query result.
         * @return Query result.
         */
        public static ConciergeLicenseQueryResult fromBundle(final Bundle bundle) {
            // Reads the Parcelable stored under the same key that toBundle uses; a bundle without
            // that key gives null.
            return bundle.getParcelable("com.garrobex.extra.EXTRA_RESULT");
        }

        /**
         * Serialize this object to bundle.
         *
         * @return Bundle representation of license info.
         */
        public Bundle toBundle() {
            final Bundle bundle = new Bundle();
            bundle.putParcelable("com.garrobex.extra.EXTRA_RESULT", this);
            return bundle;
        }
    }
}
