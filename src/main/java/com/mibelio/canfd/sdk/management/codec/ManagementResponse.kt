/*
 * Holds the result of a decoded management frame; both cases carry the command, Success also keeps
 * the payload and fixes errorCode at zero, and Failure keeps the device's error byte.
 */
package com.mibelio.canfd.sdk.management.codec

import com.mibelio.canfd.sdk.management.ManagementCommand

/**
 * Parsed response from a management command.
 */
sealed class ManagementResponse {
    abstract val command: ManagementCommand
    abstract val errorCode: Byte

    /**
     * Being a data class with a ByteArray property, equals compares the payload by reference, not
     * by its contents.
     */
    data class Success(
        override val command: ManagementCommand,
        val payload: ByteArray,
    ) : ManagementResponse() {
        override val errorCode = 0x00.toByte()
    }

    data class Failure(
        override val command: ManagementCommand,
        override val errorCode: Byte,
    ) : ManagementResponse()
}
