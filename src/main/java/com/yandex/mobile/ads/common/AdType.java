/*
 * Lists ad formats as plain constants and builds a static lookup from values().
 */
package com.yandex.mobile.ads.common;

import enums.EnumLookup;
import enums.EnumLookupImpl;

public enum AdType {

    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE,
    APP_OPEN_AD,
    RETAIL_MEDIA;


    private static final EnumLookup d = new EnumLookupImpl(values());

}
