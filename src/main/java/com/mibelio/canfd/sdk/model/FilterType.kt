/*
 * Decodes filter-type bytes 0 to 2 into entries; any other byte falls back to RANGE.
 */
package com.mibelio.canfd.sdk.model

/** 过滤类型（CAN-FD 过滤配置） */
enum class FilterType(val value: Byte, val displayName: String) {
    RANGE(0, "范围ID"),
    EXPLICIT(1, "明确ID"),
    MASK(2, "掩码ID");

    companion object {
        fun fromValue(value: Byte): FilterType = entries.find { it.value == value } ?: RANGE
    }
}
