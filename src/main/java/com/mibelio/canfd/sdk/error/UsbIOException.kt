/*
 * Protocol error carrying a caller-supplied message and an optional underlying cause.
 */
package com.mibelio.canfd.sdk.error

class UsbIOException(
    message: String,
    cause: Throwable? = null
) : ProtocolException(message, cause)
