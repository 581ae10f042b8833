/*
 * The edges of ManagementDecoder: malformed replies, failure replies and the DEVICE_INFO layout.
 */
package com.mibelio.canfd.sdk.management.codec

import com.mibelio.canfd.sdk.error.UnknownCommandException
import com.mibelio.canfd.sdk.management.ManagementCommand
import com.mibelio.canfd.sdk.model.InterfaceType
import com.mibelio.canfd.sdk.model.VersionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * A reply is header 0x11, the command byte, then status 0x30 for success or 0xB0 for failure, then
 * the payload or error code.
 */
class ManagementDecoderTest {

    @Test
    fun parseRefusesShortRepliesBadHeadersAndUnknownStatus() {
        // The replies are refused in turn for being 3 bytes long, for header 0x12, and for status
        // 0x31, which is neither success nor failure.
        for (reply in listOf(
            byteArrayOf(0x11, 0x08, 0x30),
            byteArrayOf(0x12, 0x08, 0x30, 0),
            byteArrayOf(0x11, 0x08, 0x31, 0),
        )) {
            assertThrows(IllegalArgumentException::class.java) { ManagementDecoder.parse(reply) }
        }
    }

    @Test
    fun parseMapsUnknownCommandsAndFailureReplies() {
        // Command 0x09 is well-formed but unknown, so it gets UnknownCommandException rather than
        // IllegalArgumentException.
        assertThrows(UnknownCommandException::class.java) { ManagementDecoder.parse(byteArrayOf(0x11, 0x09, 0x30, 0)) }
        // Failure status 0xB0 yields a Failure value holding the command (0x05 is SET_FILTER) and
        // the raw error byte.
        assertEquals(
            ManagementResponse.Failure(ManagementCommand.SET_FILTER, 0xFE.toByte()),
            ManagementDecoder.parse(byteArrayOf(0x11, 0x05, 0xB0.toByte(), 0xFE.toByte())),
        )
    }

    @Test
    fun parseDeviceInfoReadsUnsignedVersionsFullWindowsAndFallbacks() {
        // 45 bytes is one short of the 46-byte DEVICE_INFO payload.
        assertThrows(IllegalArgumentException::class.java) { ManagementDecoder.parseDeviceInfo(ByteArray(45)) }
        val payload = ByteArray(46)
        // 0xC8 must be read unsigned, so the version string is "2.10.200", not one with -56.
        byteArrayOf(0x02, 0x0A, 0xC8.toByte()).copyInto(payload, 1)
        // The product window (bytes 7 to 26) and model window (27 to 42) are filled with no
        // terminator, so all 20 and 16 characters are read.
        payload.fill('P'.code.toByte(), 7, 27)
        payload.fill('M'.code.toByte(), 27, 43)
        // 0x7F and 0x09 are not listed codes; the test expects them to fall back to BASIC and USB.
        payload[43] = 0x7F
        payload[44] = 0x09

        val info = ManagementDecoder.parseDeviceInfo(payload)

        assertEquals(
            listOf("2.10.200", "P".repeat(20), "M".repeat(16), VersionType.BASIC, InterfaceType.USB),
            listOf(info.softwareVersion, info.product, info.model, info.versionType, info.interfaceType),
        )
    }
}
