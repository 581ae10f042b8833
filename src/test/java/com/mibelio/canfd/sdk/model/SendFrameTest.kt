/*
 * The checks SendFrame makes when it is built: ID range by format, payload size by type, channel.
 */
package com.mibelio.canfd.sdk.model

import org.junit.Assert.assertThrows
import org.junit.Test

class SendFrameTest {

    @Test
    fun idPayloadAndChannelLimitsFollowFrameFormatAndType() {
        assertThrows(IllegalArgumentException::class.java) { SendFrame(id = 0x800) }
        SendFrame(frameFormat = FrameFormat.EXTENDED, id = 0x800)
        assertThrows(IllegalArgumentException::class.java) { SendFrame(data = ByteArray(9)) }
        SendFrame(canFd = true, data = ByteArray(9))
        assertThrows(IllegalArgumentException::class.java) { SendFrame(channel = -1) }
    }
}
