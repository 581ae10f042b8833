/*
 * Maps a work mode byte to normal or listen-only, and fromValue returns NORMAL for any unmatched
 * byte.
 */
package com.mibelio.canfd.sdk.model

enum class WorkMode(val value: Byte, val displayName: String) {
    NORMAL(0x00, "正常"),
    LISTEN_ONLY(0x01, "只听");
    
    companion object {
        fun fromValue(value: Byte): WorkMode = 
            entries.firstOrNull { it.value == value } ?: NORMAL
    }
}
