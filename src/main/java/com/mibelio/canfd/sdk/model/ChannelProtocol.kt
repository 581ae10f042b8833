/*
 * Maps channel protocol bytes to display labels.
 */
package com.mibelio.canfd.sdk.model

enum class ChannelProtocol(val value: Byte, val displayName: String) {
    CAN(0, "CAN"),
    CANFD(1, "CANFD"),
    FD_ACCEL(1, "FD加速"); // 与 CANFD 同值，fromValue(1) 返回 CANFD

    companion object {
        /**
         * Any byte other than 0 or 1 falls back to CAN.
         */
        fun fromValue(v: Byte): ChannelProtocol =
            entries.firstOrNull { it.value == v } ?: CAN
    }
}
