/*
 * Turns EP2 byte buffers from the device into values. parse reads a 3-byte header (start byte,
 * receive type, record count) and then fixed-size records, and parseSingleFrame decodes each
 * record. parseAck reads the acknowledged count from an ACK header. A malformed header gives an
 * empty list or 0 rather than an exception.
 */
package com.mibelio.canfd.sdk.data.codec

import com.mibelio.canfd.sdk.CANFD_FRAME_SIZE
import com.mibelio.canfd.sdk.CAN_FRAME_SIZE
import com.mibelio.canfd.sdk.HEADER_DATA
import com.mibelio.canfd.sdk.model.FrameDataType
import com.mibelio.canfd.sdk.model.FrameFormat
import com.mibelio.canfd.sdk.model.ReceivedFrame

/**
 * Decodes CAN data frames received from the device.
 */
object DataFrameDecoder {

    /**
     * Parse a raw receive buffer into received frames.
     * @param raw byte array starting with the start byte (0x21)
     * @return list of received frames
     */
    fun parse(raw: ByteArray): List<ReceivedFrame> {
        if (raw.size < 3) return emptyList()

        val startByte = raw[0].toInt() and 0xFF
        if (startByte != HEADER_DATA.toInt()) return emptyList()

        val rxType = raw[1].toInt() and 0xFF
        val count = raw[2].toInt() and 0xFF

        // Any nonzero receive type selects 80-byte records and zero selects 24-byte records; one
        // size applies to every record in the buffer.
        val isCanFd = rxType != 0
        val frameSize = if (isCanFd) CANFD_FRAME_SIZE else CAN_FRAME_SIZE

        val frames = mutableListOf<ReceivedFrame>()
        var offset = 3

        for (i in 0 until count) {
            // Decoding stops early if the buffer is too short: with count 3, 24-byte records and a
            // 60-byte buffer, the records at offsets 3 and 27 fit but the one at 51 would end at
            // 75, so two frames are returned.
            if (offset + frameSize > raw.size) break
            val frame = parseSingleFrame(raw, offset, isCanFd)
            frames.add(frame)
            offset += frameSize
        }

        return frames
    }

    /**
     * Parse an ACK response buffer received on EP2.
     * @param raw byte array starting with the start byte (0x21)
     * @return number of frames acknowledged (Send Count byte), or 0
     */
    fun parseAck(raw: ByteArray): Int {
        if (raw.size < 3) return 0
        if (raw[0] != HEADER_DATA) return 0
        val cmdType = raw[1].toInt() and 0xFF
        // Only ACK type 0x01 carries a count, in byte 2; any other type returns 0.
        if (cmdType == 0x01) {
            return raw[2].toInt() and 0xFF
        }
        return 0
    }

    // -----------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------

    private fun parseSingleFrame(data: ByteArray, offset: Int, isCanFd: Boolean): ReceivedFrame {
        // Timestamp: bytes 0..3, little-endian
        val timestamp: Long = (data[offset].toLong() and 0xFF) or
                ((data[offset + 1].toLong() and 0xFF) shl 8) or
                ((data[offset + 2].toLong() and 0xFF) shl 16) or
                ((data[offset + 3].toLong() and 0xFF) shl 24)

        // Byte 9: bit 7 = error flag, low nibble = channel
        val ch = data[offset + 9].toInt() and 0xFF
        val channel = ch and 0x0F
        // For example, byte 0x83 gives channel 3 with the error flag set.
        val isError = (ch and (1 shl 7)) != 0

        // Byte 10: CAN type, any of the low two bits set means CAN FD
        val cantype = data[offset + 10].toInt() and 0xFF
        // Each record's own type byte decides whether that frame is CAN FD, separately from the
        // buffer's receive type; bit 0 is also read below as bitrate switch.
        val isCanFdFrame = (cantype and 0x03) != 0

        // Bytes 12..15: CAN ID, big-endian, with extended/remote flags
        val rawId = readInt32BE(data, offset + 12)
        val isExtended = (rawId and (1L shl 30)) != 0L
        val isRemote = (rawId and (1L shl 29)) != 0L
        // Masking to 29 bits drops the flag bits, so 0x40000123 decodes as an extended data frame
        // with ID 0x123.
        val frameId = rawId and 0x1FFFFFFFL

        // Byte 11: DLC
        val dlc = data[offset + 11].toInt() and 0xFF

        // data length = min(dlc, 64) for CAN FD, min(dlc, 8) for CAN
        val maxData = if (isCanFdFrame) 64 else 8
        val dataLen = minOf(dlc, maxData)
        // The payload is the DLC value capped at 8 or 64 and also clipped to the buffer end, so a
        // short buffer yields fewer bytes instead of an exception; dlc itself is reported
        // unchanged.
        val dataEnd = minOf(offset + 16 + dataLen, data.size)
        val frameData = data.copyOfRange(offset + 16, dataEnd)

        return ReceivedFrame(
            channel = channel,
            timestamp = timestamp,
            frameFormat = if (isExtended) FrameFormat.EXTENDED else FrameFormat.STANDARD,
            frameDataType = if (isRemote) FrameDataType.REMOTE else FrameDataType.DATA,
            canFd = isCanFdFrame,
            brs = (cantype and 0x01) != 0,
            errorFrame = isError,
            id = frameId,
            dlc = dlc,
            data = frameData
        )
    }

    private fun readInt32BE(data: ByteArray, offset: Int): Long =
        ((data[offset].toLong() and 0xFF) shl 24) or
                ((data[offset + 1].toLong() and 0xFF) shl 16) or
                ((data[offset + 2].toLong() and 0xFF) shl 8) or
                (data[offset + 3].toLong() and 0xFF)
}
