// Stand-in for the Yandex Mobile Ads SDK class InitializationListener.
package com.yandex.mobile.ads.common;

@FunctionalInterface
public interface InitializationListener {
    void onInitializationCompleted();
}
