/*
 * Two ad themes, each carrying a lowercase string value ("light" or "dark"), with a static lookup
 * built over all the constants.
 */
package com.yandex.mobile.ads.common;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdTheme {

    LIGHT("light"),
    DARK("dark");


    private static final EnumEntries<?> entries = EnumEntriesKt.enumEntries(values());

    private final String value;

    AdTheme(final String value) {
        this.value = value;
    }

}
