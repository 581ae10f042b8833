/*
 * Holds fixed one-byte codes 0x01–0x08 for eight management commands, with reverse lookup from a
 * byte.
 */
package com.mibelio.canfd.sdk.management

import com.mibelio.canfd.sdk.error.UnknownCommandException

enum class ManagementCommand(val code: Byte) {
    DEVICE_QUERY      (0x01),
    AUTHENTICATE      (0x02),
    DEVICE_INFO       (0x03),
    SET_BAUD_RATE     (0x04),
    SET_FILTER        (0x05),
    OPEN_CHANNEL      (0x06),
    CLOSE_CHANNEL     (0x07),
    CHECK_STATUS      (0x08);

    companion object {
        /**
         * Scans the entries in order. An unmatched byte throws with its unsigned value, e.g.
         * (byte)0x80 is reported as 0x80.
         */
        fun fromCode(code: Byte): ManagementCommand =
            entries.firstOrNull { it.code == code }
                ?: throw UnknownCommandException(code.toInt() and 0xFF)
    }
}
