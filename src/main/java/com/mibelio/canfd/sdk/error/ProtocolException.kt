/*
 * Sealed base of protocol errors, so subclasses must stay in this package and module.
 */
package com.mibelio.canfd.sdk.error

sealed class ProtocolException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
