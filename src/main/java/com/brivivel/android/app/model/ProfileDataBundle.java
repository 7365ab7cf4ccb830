/*
 * Plain holder of five profile strings that can travel in a Bundle or an Intent as a Parcelable.
 */
package com.brivivel.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Profile data handed to the badge editor, to prefill a badge the user doesn't have yet. */
public class ProfileDataBundle implements Parcelable {
    public String firstName;
    public String lastName;
    public String position;
    public String company;
    public String iconUrl;

    public ProfileDataBundle() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other shifts every value into the wrong field.
     */
    protected ProfileDataBundle(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        position = in.readString();
        company = in.readString();
        iconUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(position);
        dest.writeString(company);
        dest.writeString(iconUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel, so it must stay public
     * and keep the name CREATOR.
     */
    public static final Creator<ProfileDataBundle> CREATOR = new Creator<ProfileDataBundle>() {
        @Override
        public ProfileDataBundle createFromParcel(Parcel in) {
            return new ProfileDataBundle(in);
        }

        @Override
        public ProfileDataBundle[] newArray(int size) {
            return new ProfileDataBundle[size];
        }
    };
}
