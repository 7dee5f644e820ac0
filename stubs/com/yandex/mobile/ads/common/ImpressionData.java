// Stand-in for the Yandex Mobile Ads SDK class ImpressionData.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
