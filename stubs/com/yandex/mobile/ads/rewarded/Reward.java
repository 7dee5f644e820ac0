// Stand-in for the Yandex Mobile Ads SDK class Reward.
package com.yandex.mobile.ads.rewarded;

public interface Reward {
    int getAmount();
    String getType();
}
