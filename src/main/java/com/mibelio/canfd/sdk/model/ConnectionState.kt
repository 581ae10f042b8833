/*
 * Lists the four connection phases, two of them transitional.
 */
package com.mibelio.canfd.sdk.model

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
}
