/*
 * Maps the CAN FD standard byte to ISO or Non-ISO.
 */
package com.mibelio.canfd.sdk.model

enum class FdStandard(val value: Byte, val displayName: String) {
    ISO(0, "ISO"),
    NON_ISO(1, "Non-ISO");

    companion object {
        /**
         * Any byte other than 0 or 1 falls back to ISO.
         */
        fun fromValue(v: Byte): FdStandard =
            entries.firstOrNull { it.value == v } ?: ISO
    }
}
