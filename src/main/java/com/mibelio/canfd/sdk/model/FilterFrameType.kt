/*
 * Maps filter frame-type bytes to entries; any unknown byte decodes as STANDARD.
 */
package com.mibelio.canfd.sdk.model

/** 过滤帧类型（CAN-FD 过滤配置） */
enum class FilterFrameType(val value: Byte, val displayName: String) {
    STANDARD(0, "标准帧"),
    EXTENDED(1, "扩展帧");

    companion object {
        fun fromValue(value: Byte): FilterFrameType = entries.find { it.value == value } ?: STANDARD
    }
}
