/*
 * Maps a device version byte to its product tier, and fromValue returns BASIC for any unknown
 * byte.
 */
package com.mibelio.canfd.sdk.model

enum class VersionType(val value: Byte, val displayName: String) {
    BASIC(0x00, "基础型"),
    FLAGSHIP(0x01, "旗舰型"),
    ENHANCED(0x02, "增强型");
    
    companion object {
        fun fromValue(value: Byte): VersionType = 
            entries.firstOrNull { it.value == value } ?: BASIC
    }
}
