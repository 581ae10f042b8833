/*
 * The byte layout of ManagementEncoder's frames and the rules of resolveBaudRateHex.
 */
package com.mibelio.canfd.sdk.management.codec

import com.mibelio.canfd.sdk.model.BaudRate
import com.mibelio.canfd.sdk.model.ChannelProtocol
import com.mibelio.canfd.sdk.model.FdStandard
import com.mibelio.canfd.sdk.model.FilterFrameType
import com.mibelio.canfd.sdk.model.FilterType
import com.mibelio.canfd.sdk.model.IdFilterEntry
import com.mibelio.canfd.sdk.model.WorkMode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ManagementEncoderTest {

    /**
     * Takes the expected bytes as ints, so values over 0x7F can be written plainly.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun setBaudRatePadsToFiftyOneBytesWithChannelFlagAndRatesInPlace() {
        val frame = ManagementEncoder.encodeSetBaudRate(
            1, ChannelProtocol.FD_ACCEL, FdStandard.NON_ISO, WorkMode.LISTEN_ONLY, "0007A120", "00010930",
        )

        assertEquals(51, frame.size)
        // After the 3-byte header, payload byte 1 is the channel. Bytes 2 to 5 are flags set from
        // protocol, FD standard and work mode, bytes 6 to 13 hold the two rate hex strings as four
        // raw bytes each, and zeros pad the rest to 51.
        assertArrayEquals(
            bytes(0x11, 0x04, 0x30, 0, 1, 1, 1, 1, 1, 0x00, 0x07, 0xA1, 0x20, 0x00, 0x01, 0x09, 0x30) + ByteArray(34),
            frame,
        )
        val canFd = ManagementEncoder.encodeSetBaudRate(
            1, ChannelProtocol.CANFD, FdStandard.ISO, WorkMode.NORMAL, "0007A120", "00010930",
        )
        // With CANFD, ISO and NORMAL, payload byte 4 is 0, where FD_ACCEL, NON_ISO and LISTEN_ONLY
        // gave 1.
        assertEquals(0, canFd[3 + 4].toInt())
    }

    @Test
    fun setFilterWritesIdsBigEndian() {
        val entry = IdFilterEntry(2, FilterFrameType.EXTENDED, FilterType.MASK, 0x12345678, 0x9ABCDEF0)

        val frame = ManagementEncoder.encodeSetFilter(1, entry)

        // The payload is 0, then channel 1, group 2, frame type 1 (EXTENDED) and filter type 2
        // (MASK), then id1 and id2 as four big-endian bytes each. This is the same layout the
        // adapter reads back.
        assertArrayEquals(
            bytes(0x11, 0x05, 0x30, 0, 1, 2, 1, 2, 0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC, 0xDE, 0xF0),
            frame.copyOf(16),
        )
    }

    @Test
    fun baudRateHexRefusesUnknownPresetsAndOverlongCustomHex() {
        assertThrows(IllegalStateException::class.java) {
            // 300_000 is not a preset and no custom hex is given, so resolution fails with
            // IllegalStateException.
            ManagementEncoder.resolveBaudRateHex(300_000, "", BaudRate.ARBITRATION)
        }
        // resolveBaudRateHex passes the nine-digit custom hex through. encodeSetBaudRate then
        // rejects it, since the rate field holds four bytes, which is eight digits.
        val overlong = ManagementEncoder.resolveBaudRateHex(0, "1234abcde", BaudRate.ARBITRATION)
        assertThrows(IllegalArgumentException::class.java) {
            ManagementEncoder.encodeSetBaudRate(0, ChannelProtocol.CAN, FdStandard.ISO, WorkMode.NORMAL, overlong, "00010930")
        }
    }
}
