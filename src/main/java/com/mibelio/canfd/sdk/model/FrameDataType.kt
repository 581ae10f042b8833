/*
 * Decodes the frame data-type byte; unknown values fall back to DATA.
 */
package com.mibelio.canfd.sdk.model

/** CAN帧数据类型 */
enum class FrameDataType(val value: Byte) {
    DATA(0),
    REMOTE(1);

    companion object {
        fun fromValue(value: Byte): FrameDataType = entries.find { it.value == value } ?: DATA
    }
}
