// Stand-in for Firebase Auth (not served here): the signed-in user.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid, displayName;

    FirebaseUser(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }
}
