/*
 * Event kinds, each with the integer code that FkeyEventNotifyer sends to Flutter under the
 * "event" key.
 */
package com.example.fkey_core

enum class VpnEvents(val value: Int) {
    UNKNOW(0),
    STATUS(1),
    SPEED(2),
    PING(3),
    INSTALL(4),
    UNINSTALL(5),
    SNEDCMD(6),
    PROXYPORT(7),
    PROBE(8),
    BOOSTRESULT(9),
    ADVERTISING_ID(10);
}
