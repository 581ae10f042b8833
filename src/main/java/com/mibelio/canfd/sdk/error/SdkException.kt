/*
 * Base of the SDK's own errors, carrying a message and an optional underlying cause.
 */
package com.mibelio.canfd.sdk.error

open class SdkException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
