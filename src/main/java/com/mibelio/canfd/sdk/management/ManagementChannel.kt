/*
 * Runs one management request/response exchange at a time over the connection's EP1 endpoints.
 * execute sends the encoded frame and lets ManagementDecoder.parse turn the raw reply into Success
 * or Failure. It then either returns the payload or throws DeviceErrorException.
 */
package com.mibelio.canfd.sdk.management

import android.util.Log
import com.mibelio.canfd.sdk.USB_TIMEOUT_MS
import com.mibelio.canfd.sdk.connection.ConnectionManager
import com.mibelio.canfd.sdk.error.DeviceErrorException
import com.mibelio.canfd.sdk.management.codec.ManagementDecoder
import com.mibelio.canfd.sdk.management.codec.ManagementResponse
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Management channel for sending commands to the controller via bulk EP1 OUT
 * and receiving responses via bulk EP1 IN.
 *
 * Responsibilities:
 *  - Serialize management commands (one at a time via Mutex)
 *  - Send command payloads via bulk EP1 OUT
 *  - Receive response via bulk EP1 IN
 *  - Decode responses using [ManagementDecoder]
 *  - Return typed result or throw [DeviceErrorException]
 */
class ManagementChannel(
    private val connectionManager: ConnectionManager
) {

    companion object {
        private const val TAG = "MgmtChannel"
    }

    /**
     * Shared by every execute call on this instance, so a second caller's frame waits until the
     * first reply has been read and decoded.
     */
    private val ep1Mutex = Mutex()

    /**
     * Send an encoded management command and return the response payload bytes.
     * @param command the command enum for reference
     * @param encodedCommand raw command frame to send
     * @return raw response payload bytes
     * @throws DeviceErrorException if device returns error
     */
    suspend fun execute(command: ManagementCommand, encodedCommand: ByteArray): ByteArray {
        Log.i(TAG, "execute: 命令=${command.name}, 数据=${encodedCommand.joinToString(" ") { "%02X".format(it) }}")
        val response = ep1Mutex.withLock {
            // The endpoints are read inside the lock, so each exchange uses the ones current when
            // it starts.
            val ep1Out = connectionManager.ep1Out
            val ep1In  = connectionManager.ep1In
            val raw = connectionManager.bulkTransfer(ep1Out, ep1In, encodedCommand, USB_TIMEOUT_MS)
            ManagementDecoder.parse(raw)
        }
        // Logging and error mapping run after the lock is released, so they do not delay other
        // queued commands.
        return when (response) {
            is ManagementResponse.Success -> {
                Log.i(TAG, "execute: 命令=${command.name} 成功, 响应=${response.payload.joinToString(" ") { "%02X".format(it) }}")
                response.payload
            }
            is ManagementResponse.Failure -> {
                Log.e(TAG, "execute: 命令=${command.name} 失败, 错误码=0x${"%02X".format(response.errorCode.toInt() and 0xFF)}")
                // The error byte is masked to 0–255, so 0xFE becomes 254 rather than -2. The
                // reported command comes from the decoded response, not from the argument.
                throw DeviceErrorException(response.command, response.errorCode.toInt() and 0xFF)
            }
        }
    }

}
