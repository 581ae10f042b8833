/*
 * The record layout that DataFrameEncoder writes and DataFrameDecoder reads, and their edges.
 */
package com.mibelio.canfd.sdk.data.codec

import com.mibelio.canfd.sdk.model.FrameDataType
import com.mibelio.canfd.sdk.model.FrameFormat
import com.mibelio.canfd.sdk.model.SendFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The records sit after a 3-byte batch header. Each record has the channel at byte 9, the CAN type
 * at 10, the DLC at 11, a big-endian ID word at 12 to 15, and the payload from byte 16.
 */
class DataFrameCodecTest {

    @Test
    fun encoderPacksSendTypeChannelCanTypeAndIdFlags() {
        val classic = DataFrameEncoder.encode(listOf(SendFrame(
            channel = 2, sendType = 1, frameFormat = FrameFormat.EXTENDED, frameDataType = FrameDataType.REMOTE, id = 0x123,
        )))
        val fd = DataFrameEncoder.encode(listOf(SendFrame(canFd = true, fdAccel = true), SendFrame(canFd = true)))

        // Byte 9 is 0x12: send type 1 in the high nibble and channel 2 in the low one. The ID word
        // is 0x60000123: bit 30 is the extended flag the adapter's filter reads, and bit 29 comes
        // from the REMOTE type.
        assertArrayEquals(byteArrayOf(0x12, 0x00, 0, 0x60, 0x00, 0x01, 0x23), classic.copyOfRange(3 + 9, 3 + 16))
        // The CAN type byte is 0x02 for CAN FD and 0x03 when fdAccel is also set. The second
        // record starts 80 bytes after the first.
        assertEquals(listOf<Byte>(0x03, 0x02), listOf(fd[3 + 10], fd[3 + 80 + 10]))
        // A CAN FD frame cannot be REMOTE, and the encoder refuses it with IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            DataFrameEncoder.encode(listOf(SendFrame(canFd = true, frameDataType = FrameDataType.REMOTE)))
        }
    }

    @Test
    fun decoderSkipsBadBuffersAndReadsErrorFlagAndCappedPayload() {
        // The fill value it - 16 makes the payload from byte 16 read 0, 1, 2 and so on. The ID
        // word at 12 to 15 is then zeroed.
        fun record(size: Int, channelByte: Int, canType: Int, dlc: Int) = ByteArray(size) { (it - 16).toByte() }.also {
            it[9] = channelByte.toByte()
            it[10] = canType.toByte()
            it[11] = dlc.toByte()
            it.fill(0, 12, 16)
        }
        // Channel byte 0x83 is channel 3 with the error bit set. DLC 12 exceeds the 8 payload
        // bytes of a 24-byte record, so data is capped at 8.
        val classic = record(24, 0x83, 0x00, 12)
        // DLC 70 is kept as reported, but the 80-byte record's data is capped at its 64 payload
        // bytes.
        val fd = record(80, 0x01, 0x02, 70)

        // A header byte other than 0x21 yields no frames at all.
        assertTrue(DataFrameDecoder.parse(byteArrayOf(0x22, 0, 1) + classic).isEmpty())
        // The header claims two records, but only 20 bytes follow the first one. The cut record is
        // skipped and the whole first record is kept.
        val cut = DataFrameDecoder.parse(byteArrayOf(0x21, 0, 2) + classic + ByteArray(20))
        // A non-zero second header byte selects 80-byte CAN FD records.
        val (fdFrame) = DataFrameDecoder.parse(byteArrayOf(0x21, 1, 1) + fd)

        assertEquals(listOf(listOf(3, true, 12, 8)), cut.map { listOf(it.channel, it.errorFrame, it.dlc, it.data.size) })
        assertEquals(listOf(1, false, true, 70), listOf(fdFrame.channel, fdFrame.errorFrame, fdFrame.canFd, fdFrame.dlc))
        assertArrayEquals(ByteArray(64) { it.toByte() }, fdFrame.data)
    }

    @Test
    fun parseAckCountsOnlyAnAck() {
        // An ACK is header 0x21, then 0x01, then the count of frames taken, which here is 5.
        assertEquals(5, DataFrameDecoder.parseAck(byteArrayOf(0x21, 0x01, 5)))
        // Any other second byte or header gives a count of 0 rather than an error.
        assertEquals(0, DataFrameDecoder.parseAck(byteArrayOf(0x21, 0x02, 5)))
        assertEquals(0, DataFrameDecoder.parseAck(byteArrayOf(0x20, 0x01, 5)))
    }
}
