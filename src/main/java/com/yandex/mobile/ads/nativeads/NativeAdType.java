/*
 * Three native ad kinds, each carrying a string value ("content", "app" or "media"), with a static
 * lookup built over all the constants.
 */
package com.yandex.mobile.ads.nativeads;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NativeAdType {

    CONTENT("content"),
    APP_INSTALL("app"),
    MEDIA("media");


    private static final EnumEntries<?> entries = EnumEntriesKt.enumEntries(values());

    private final String value;

    NativeAdType(final String value) {
        this.value = value;
    }
}
