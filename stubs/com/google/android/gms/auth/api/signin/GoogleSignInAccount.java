// Stand-in for Google Play services sign-in (not served here): the signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class GoogleSignInAccount implements Parcelable {
    private final String id, displayName;

    public GoogleSignInAccount(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Plays the signed token: {"sub": id, "name": displayName}. */
    public String getIdToken() {
        // Here the token is always plain JSON and never null, while Play services returns a
        // Google-signed JWT, or null unless an ID token was requested.
        Map<String, String> token = new HashMap<>();
        token.put("sub", id);
        token.put("name", displayName);
        return new JSONObject(token).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(displayName);
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        public GoogleSignInAccount createFromParcel(Parcel in) {
            return new GoogleSignInAccount(in.readString(), in.readString());
        }

        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}
