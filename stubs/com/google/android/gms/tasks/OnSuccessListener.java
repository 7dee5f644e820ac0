// Stand-in for Google Play services tasks (not served here): success callback.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
