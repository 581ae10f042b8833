/*
 * Error for use before connecting; the default message asks the caller to call connect() first.
 */
package com.mibelio.canfd.sdk.error

class NotConnectedException(
    message: String = "Device is not connected. Call connect() first."
) : SdkException(message)
