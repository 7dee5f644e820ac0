// Stand-in for the Yandex Mobile Ads SDK class AdRequestError.
package com.yandex.mobile.ads.common;

public class AdRequestError {
    private final String text;

    public AdRequestError(int code, String description) {
        text = "AdRequestError{code=" + code + ", description=" + description + "}";
    }

    @Override
    public String toString() {
        return text;
    }
}
