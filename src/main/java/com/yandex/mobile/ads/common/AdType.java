/*
 * Lists ad formats as plain constants and builds a static lookup from values().
 */
package com.yandex.mobile.ads.common;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdType {

    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE,
    APP_OPEN_AD,
    RETAIL_MEDIA;


    private static final EnumEntries<?> entries = EnumEntriesKt.enumEntries(values());

}
