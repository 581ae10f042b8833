/*
 * Error whose message names the already-connected device and asks for disconnect() first.
 */
package com.mibelio.canfd.sdk.error

class AlreadyConnectedException(existingDevice: String) :
    SdkException("Already connected to '$existingDevice'. Call disconnect() first.")
