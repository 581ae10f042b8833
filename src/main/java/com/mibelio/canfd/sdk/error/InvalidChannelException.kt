/*
 * Error for a bad channel number; the default message names 0 (CAN0) and 1 (CAN1).
 */
package com.mibelio.canfd.sdk.error

class InvalidChannelException(
    message: String = "Invalid channel number. Valid: 0 (CAN0) or 1 (CAN1)."
) : SdkException(message)
