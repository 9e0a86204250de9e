/*
 * Exposes one shared instance a. Its setMuted stores the given flag in field b of the object
 * returned by iy4.a.m(), holding that object's field a as the monitor while it writes.
 */
package com.yandex.mobile.ads.common;

import com.monetization.ads.utils.api.ApiExternal;

import yads.iy4;
import yads.ob;

public final class AdVolumeController {

    public static final AdVolumeController a = new AdVolumeController();

    private AdVolumeController() {
    }

    @ApiExternal
    public final void setMuted(boolean isMuted) {
        ob audioState = iy4.a.m();
        synchronized(audioState.a) {
            audioState.b = isMuted;
        }
    }

}
