/*
 * Decodes the frame-format byte; bytes other than 0 or 1 yield STANDARD.
 */
package com.mibelio.canfd.sdk.model

/** CAN帧格式 */
enum class FrameFormat(val value: Byte) {
    STANDARD(0),
    EXTENDED(1);

    companion object {
        fun fromValue(value: Byte): FrameFormat = entries.find { it.value == value } ?: STANDARD
    }
}
