/*
 * Builds the EP2 transmit buffer: a 3-byte header (start byte 0x21, CAN FD flag, frame count),
 * then one zero-filled record per frame, 80 bytes for CAN FD and 24 for classic CAN. encode checks
 * the batch and writes the header. encodeSingleFrame then fills in each record's channel, type,
 * DLC, ID word and payload, using writeInt32BE for the big-endian ID bytes.
 */
package com.mibelio.canfd.sdk.data.codec

import com.mibelio.canfd.sdk.CANFD_FRAME_SIZE
import com.mibelio.canfd.sdk.CAN_FRAME_SIZE
import com.mibelio.canfd.sdk.HEADER_DATA
import com.mibelio.canfd.sdk.model.FrameDataType
import com.mibelio.canfd.sdk.model.FrameFormat
import com.mibelio.canfd.sdk.model.SendFrame

/**
 * Encodes CAN / CAN FD frames into the binary format expected by the device.
 * Output goes to EP2.
 */
object DataFrameEncoder {

    /**
     * Encode a list of frames into an EP2-ready byte array.
     * All frames must use the same CAN type (CAN or CAN FD).
     */
    fun encode(frames: List<SendFrame>): ByteArray {
        check(frames.isNotEmpty()) { "Batch must not be empty" }

        val isCanFd = frames.first().canFd
        check(frames.all { it.canFd == isCanFd }) { "Mixed CAN/CANFD in a single batch is not allowed" }
        // Remote frames are rejected only in FD batches; classic batches carry them through bit 29
        // of the ID word.
        check(!isCanFd || frames.all { it.frameDataType != FrameDataType.REMOTE }) {
            "CANFD does not support remote frames"
        }

        val frameSize = if (isCanFd) CANFD_FRAME_SIZE
                        else CAN_FRAME_SIZE
        // For example, 6 FD frames need 3 + 6*80 = 483 bytes, and 20 classic frames also need 3 +
        // 20*24 = 483.
        val totalSize = 3 + frames.size * frameSize
        val buf = ByteArray(totalSize)

        buf[0] = HEADER_DATA
        buf[1] = if (isCanFd) 1.toByte()
                 else 0.toByte()
        // DataFrameSender limits batches to 20 frames or fewer, so the count fits in this one
        // byte.
        buf[2] = frames.size.toByte()

        var offset = 3
        for (frame in frames) {
            encodeSingleFrame(frame, buf, offset, isCanFd)
            offset += frameSize
        }

        return buf
    }

    // -----------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------

    private fun encodeSingleFrame(frame: SendFrame, dest: ByteArray, offset: Int, isCanFd: Boolean) {
        // Byte 9: (sendType << 4) | channel
        val ch = ((frame.sendType and 0x07) shl 4) or (frame.channel and 0x0F)
        // For example, sendType 1 on channel 2 gives 0x12; higher bits of either field are masked
        // off.
        dest[offset + 9] = ch.toByte()

        // Byte 10: CAN type
        val cantype = when {
            // fdAccel is checked first, so it gives 0x03 whatever the batch type.
            frame.fdAccel -> 0x03   // CAN FD with bitrate switch
            isCanFd       -> 0x02   // CAN FD
            else          -> 0x00   // Classic CAN
        }
        dest[offset + 10] = cantype.toByte()

        // Byte 11: DLC
        dest[offset + 11] = frame.dlc.toByte()

        // Bytes 12..15: CAN ID as big-endian 32-bit
        // Bit 30: extended frame indicator
        // Bit 29: remote frame indicator (CAN 2.0 only)
        var canId = frame.id.toLong() and 0x1FFFFFFFL
        // For an extended ID 0x123 the word becomes 0x40000123, written as bytes 40 00 01 23.
        if (frame.frameFormat == FrameFormat.EXTENDED) {
            canId = canId or (1L shl 30)
        }
        if (frame.frameDataType == FrameDataType.REMOTE) {
            canId = canId or (1L shl 29)
        }
        writeInt32BE(dest, offset + 12, canId)

        // Payload from byte 16
        val dataStart = offset + 16
        val dataMax = if (isCanFd) 64 else 8
        // A payload longer than its slot is cut short, and a shorter one leaves the rest of the
        // slot zero. Record bytes 0..8 are never written, so they stay zero.
        val dataLen = minOf(frame.data.size, dataMax)
        System.arraycopy(frame.data, 0, dest, dataStart, dataLen)
    }

    private fun writeInt32BE(data: ByteArray, off: Int, value: Long) {
        data[off]     = ((value shr 24) and 0xFF).toByte()
        data[off + 1] = ((value shr 16) and 0xFF).toByte()
        data[off + 2] = ((value shr 8)  and 0xFF).toByte()
        data[off + 3] =  (value         and 0xFF).toByte()
    }
}
