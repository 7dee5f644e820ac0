// Stand-in for the Yandex Mobile Ads SDK class AdError.
package com.yandex.mobile.ads.common;

public class AdError {
    private final String text;

    public AdError(int code, String description) {
        text = "AdError{code=" + code + ", description=" + description + "}";
    }

    @Override
    public String toString() {
        return text;
    }
}
