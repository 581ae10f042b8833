/*
 * Builds device frames as byte arrays: every public encoder fills a payload and passes it to
 * encodeWithPad, which adds 0x11, the command code and 0x30 in front and pads the payload to 48
 * bytes, giving 51 bytes. Configuring a baud rate takes two steps: resolveBaudRateHex turns a
 * preset value or custom text into an 8-character hex string, and encodeSetBaudRate splits that
 * string into 4 bytes with parseHexBytes. Filter IDs are written big-endian by writeInt32BE.
 */
package com.mibelio.canfd.sdk.management.codec

import com.mibelio.canfd.sdk.HEADER_MANAGEMENT
import com.mibelio.canfd.sdk.MGMT_DATA_SIZE
import com.mibelio.canfd.sdk.STATUS_SUCCESS
import com.mibelio.canfd.sdk.management.ManagementCommand
import com.mibelio.canfd.sdk.model.BaudRate
import com.mibelio.canfd.sdk.model.ChannelProtocol
import com.mibelio.canfd.sdk.model.FdStandard
import com.mibelio.canfd.sdk.model.IdFilterEntry
import com.mibelio.canfd.sdk.model.WorkMode

/**
 * Build 51-byte management frames (3-byte header + 48-byte payload) ready to send to the device.
 * All methods are pure functions — no I/O.
 */
object ManagementEncoder {

    private fun encodeWithPad(command: ManagementCommand, payload: ByteArray): ByteArray {
        val padded = ByteArray(MGMT_DATA_SIZE)
        // Payload bytes past 48 are dropped and missing ones stay zero, so an empty payload gives
        // the 3 header bytes plus 48 zeros.
        payload.copyInto(padded, 0, 0, payload.size.coerceAtMost(MGMT_DATA_SIZE))
        return byteArrayOf(
            HEADER_MANAGEMENT,
            command.code,
            STATUS_SUCCESS
        ) + padded
    }

    /** DEVICE_QUERY (no payload). */
    fun encodeDeviceQuery(): ByteArray =
        encodeWithPad(ManagementCommand.DEVICE_QUERY, ByteArray(0))

    /** AUTHENTICATE (no payload). */
    fun encodeAuthenticate(): ByteArray =
        encodeWithPad(ManagementCommand.AUTHENTICATE, ByteArray(0))

    /** DEVICE_INFO: read hardware/firmware info. */
    fun encodeDeviceInfoQuery(): ByteArray =
        encodeWithPad(ManagementCommand.DEVICE_INFO, byteArrayOf(0x00))

    /**
     * SET_BAUD_RATE: configure one CAN channel.
     * @param channel channel index
     * @param protocol channel protocol
     * @param fdStandard FD standard
     * @param workMode work mode
     * @param arbitrationBaudRateHex 8-char hex string (4 bytes)
     * @param dataBaudRateHex 8-char hex string (4 bytes) for the data phase
     */
    fun encodeSetBaudRate(
        channel: Int,
        protocol: ChannelProtocol,
        fdStandard: FdStandard,
        workMode: WorkMode,
        arbitrationBaudRateHex: String,
        dataBaudRateHex: String,
    ): ByteArray {
        val payload = ByteArray(MGMT_DATA_SIZE)
        // Here byte 0 stays zero and the channel goes in byte 1, unlike the open and close frames;
        // toByte keeps only the low 8 bits.
        payload[1] = channel.toByte()
        payload[2] = protocol.value
        payload[3] = fdStandard.value
        // This flag byte is set to 1 only for the FD_ACCEL protocol.
        payload[4] = if (protocol == ChannelProtocol.FD_ACCEL) 0x01 else 0x00
        payload[5] = workMode.value
        // The arbitration rate fills bytes 6-9 and the data rate fills bytes 10-13; for example,
        // "0007A120" becomes 00 07 A1 20.
        parseHexBytes(arbitrationBaudRateHex).copyInto(payload, 6)
        parseHexBytes(dataBaudRateHex).copyInto(payload, 10)
        return encodeWithPad(ManagementCommand.SET_BAUD_RATE, payload)
    }

    /**
     * SET_FILTER: configure one CAN ID filter entry.
     * @param channel channel index
     * @param entry the [IdFilterEntry] to write
     */
    fun encodeSetFilter(channel: Int, entry: IdFilterEntry): ByteArray {
        val payload = ByteArray(MGMT_DATA_SIZE)
        payload[1] = channel.toByte()
        // Group index, frame type and filter type each take one byte, and the group index is
        // truncated to its low 8 bits.
        payload[2] = entry.groupIndex.toByte()
        payload[3] = entry.frameType.value
        payload[4] = entry.filterType.value
        // id1 fills bytes 5-8 and id2 fills bytes 9-12, and only the low 32 bits of each Long are
        // written.
        writeInt32BE(payload, 5, entry.id1)
        writeInt32BE(payload, 9, entry.id2)
        return encodeWithPad(ManagementCommand.SET_FILTER, payload)
    }

    /** OPEN_CHANNEL. */
    fun encodeOpenChannel(channel: Int): ByteArray {
        val payload = ByteArray(MGMT_DATA_SIZE)
        // Open and close put the channel in payload byte 0, and every other byte stays zero.
        payload[0] = channel.toByte()
        return encodeWithPad(ManagementCommand.OPEN_CHANNEL, payload)
    }

    /** CLOSE_CHANNEL. */
    fun encodeCloseChannel(channel: Int): ByteArray {
        val payload = ByteArray(MGMT_DATA_SIZE)
        payload[0] = channel.toByte()
        return encodeWithPad(ManagementCommand.CLOSE_CHANNEL, payload)
    }

    /** CHECK_STATUS. */
    fun encodeCheckStatus(): ByteArray {
        val payload = ByteArray(MGMT_DATA_SIZE)
        // This fixed 0xAA byte is the only nonzero byte in the payload.
        payload[0] = 0xAA.toByte()
        return encodeWithPad(ManagementCommand.CHECK_STATUS, payload)
    }

    /**
     * Resolve the hex string to send to device for a baud rate.
     * @param value if != 0, look up from presets; if 0, [customHex] is upper-cased and left-padded with '0' to 8 chars.
     */
    fun resolveBaudRateHex(
        value: Int,
        customHex: String,
        presets: List<BaudRate.Entry>,
    ): String {
        // A nonzero value must match a preset's value or error throws IllegalStateException, and
        // customHex is then ignored.
        return if (value != 0) {
            presets.find { it.value == value }?.hexCode
                ?: error("Unknown baud rate value: $value")
        } else {
            // For example, "7a120" becomes "0007A120"; input longer than 8 characters is kept as
            // it is, and parseHexBytes later rejects it.
            customHex.uppercase().padStart(8, '0')
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    internal fun parseHexBytes(hex: String): ByteArray {
        // Each pair of characters is read left to right, so the first pair becomes byte 0; any
        // non-hex character makes toInt(16) throw NumberFormatException.
        require(hex.length == 8) { "Hex must be 8 chars, got: $hex" }
        return ByteArray(4) { i ->
            hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
    }

    /**
     * Writes the most significant byte first, so 0x12345678 becomes 12 34 56 78 at offset to
     * offset+3.
     */
    private fun writeInt32BE(data: ByteArray, offset: Int, value: Long) {
        data[offset] = ((value and 0xFF000000L) ushr 24).toInt().toByte()
        data[offset + 1] = ((value and 0x00FF0000L) ushr 16).toInt().toByte()
        data[offset + 2] = ((value and 0x0000FF00L) ushr 8).toInt().toByte()
        data[offset + 3] = (value and 0x000000FFL).toInt().toByte()
    }
}
