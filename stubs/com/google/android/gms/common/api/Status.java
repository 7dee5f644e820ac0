// Stand-in for Google Play services sign-in (not served here): result status of a sign-in.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class Status implements Parcelable {
    public static final Status RESULT_SUCCESS = new Status(0, "success"), RESULT_INTERNAL_ERROR = new Status(8, "internal error");
    final int code;
    final String message;

    private Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        // Only code 0 counts here, while Play services also counts negative codes, such as cache
        // success, as success.
        return code == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
        out.writeString(message);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        public Status createFromParcel(Parcel in) {
            return new Status(in.readInt(), in.readString());
        }

        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
