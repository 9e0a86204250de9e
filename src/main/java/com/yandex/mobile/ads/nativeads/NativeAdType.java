/*
 * Three native ad kinds, each carrying a string value ("content", "app" or "media"), with a static
 * lookup built over all the constants.
 */
package com.yandex.mobile.ads.nativeads;

import enums.EnumLookup;
import enums.EnumLookupImpl;

public enum NativeAdType {

    CONTENT("content"),
    APP_INSTALL("app"),
    MEDIA("media");


    private static final EnumLookup e = new EnumLookupImpl(values());

    private final String c;

    NativeAdType(final String value) {
        this.c = value;
    }
}
