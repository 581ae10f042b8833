/*
 * Turns bytes received from the device into a ManagementResponse by checking the 0x11 header,
 * reading the command code at byte 1 and the status at byte 2. Status 0x30 gives Success with the
 * remaining bytes as payload, and 0xB0 gives Failure with byte 3 as the error code.
 * parseDeviceInfo then reads a Success payload into DeviceInfo at fixed offsets, using two private
 * helpers for the version triples and the zero-terminated text fields.
 */
package com.mibelio.canfd.sdk.management.codec

import com.mibelio.canfd.sdk.HEADER_MANAGEMENT
import com.mibelio.canfd.sdk.STATUS_FAILURE
import com.mibelio.canfd.sdk.STATUS_SUCCESS
import com.mibelio.canfd.sdk.management.ManagementCommand
import com.mibelio.canfd.sdk.model.DeviceInfo
import com.mibelio.canfd.sdk.model.InterfaceType
import com.mibelio.canfd.sdk.model.VersionType

/**
 * Parse raw bytes received from device into [ManagementResponse].
 */
object ManagementDecoder {

    fun parse(raw: ByteArray): ManagementResponse {
        // Four bytes make indexes 0 to 3 valid, so the header, command, status and error byte can
        // all be read.
        require(raw.size >= 4) { "Response too short: ${raw.size} bytes" }
        require(raw[0] == HEADER_MANAGEMENT) { "Bad header: 0x${(raw[0].toInt() and 0xFF).toString(16)}" }

        val command = ManagementCommand.fromCode(raw[1])
        val status = raw[2]

        return when (status) {
            STATUS_SUCCESS ->
                ManagementResponse.Success(command, if (raw.size > 3) raw.copyOfRange(3, raw.size) else ByteArray(0))
            STATUS_FAILURE -> {
                val errorCode = raw.getOrElse(3) { 0 }
                ManagementResponse.Failure(command, errorCode)
            }
            else -> throw IllegalArgumentException("Unknown status: 0x${(status.toInt() and 0xFF).toString(16)}")
        }
    }

    /**
     * Parse a DEVICE_INFO response payload (at least 46 bytes).
     */
    fun parseDeviceInfo(payload: ByteArray): DeviceInfo {
        // Layout: byte 0 type, 1-3 software version, 4-6 hardware version, 7-26 product, 27-42
        // model, 43 version type, 44 interface type and 45 LIN flag, so 46 bytes are needed.
        require(payload.size >= 46) { "DeviceInfo payload too short: ${payload.size} bytes" }

        return DeviceInfo(
            deviceType = payload[0].toInt() and 0xFF,
            softwareVersion = readVersion(payload, 1),
            hardwareVersion = readVersion(payload, 4),
            product = readNullTerminatedString(payload, 7, 20),
            model = readNullTerminatedString(payload, 27, 16),
            versionType = VersionType.fromValue(payload[43]),
            interfaceType = InterfaceType.fromValue(payload[44]),
            isLin = payload[45] == 0x01.toByte(),
        )
    }

    private fun readVersion(payload: ByteArray, offset: Int): String {
        // Masking with 0xFF reads each byte as unsigned, so bytes 0x02 0x0A 0xC8 give "2.10.200"
        // rather than a negative part.
        val major = payload[offset].toInt() and 0xFF
        val minor = payload[offset + 1].toInt() and 0xFF
        val patch = payload[offset + 2].toInt() and 0xFF
        return "$major.$minor.$patch"
    }

    private fun readNullTerminatedString(payload: ByteArray, offset: Int, maxLen: Int): String {
        // The window's end is clipped to the array end; for offset 7 and maxLen 20 it covers bytes
        // 7 to 26.
        val bytes = payload.copyOfRange(offset, (offset + maxLen).coerceAtMost(payload.size))
        val nullIdx = bytes.indexOfFirst { it == 0.toByte() }
        // Text stops at the first zero byte, and with no zero byte the whole window is decoded as
        // UTF-8.
        val usable = if (nullIdx >= 0) bytes.copyOfRange(0, nullIdx) else bytes
        return usable.decodeToString()
    }
}
