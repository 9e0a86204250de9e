package app.dispatch

import win.fkey.netboost.FkeyCorePigeonPigeonCodec

/** Builds a lazily created value; kind 24 is the FkeyCore Pigeon codec that CodecHolder holds. */
class LazyInitializer(val kind: Int) : () -> Any? {
    override fun invoke(): Any? = FkeyCorePigeonPigeonCodec()
}
