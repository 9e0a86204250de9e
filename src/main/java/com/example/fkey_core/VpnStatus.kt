/*
 * Connection states, each with the integer code that FkeyStatusNotifyer sends under the "status"
 * key.
 */
package com.example.fkey_core

enum class VpnStatus(val value: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    ERROR(3),
    DISCONNECTING(4);
}
