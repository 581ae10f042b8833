/*
 * Protocol error with a fixed "Device disconnected" message, optionally wrapping an underlying
 * cause.
 */
package com.mibelio.canfd.sdk.error

class DeviceDisconnectedException(cause: Throwable? = null) :
    ProtocolException("Device disconnected", cause)
