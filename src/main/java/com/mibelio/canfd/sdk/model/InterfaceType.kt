/*
 * Maps interface-type bytes 0x00 to 0x07 to entries with display names; fromValue returns USB for
 * any unmatched byte.
 */
package com.mibelio.canfd.sdk.model

/** 接口类型 */
enum class InterfaceType(val value: Byte, val displayName: String) {
    USB(0x00, "USB"),
    MINI_PCIE(0x01, "miniPCIe"),
    PCIE(0x02, "PCIe"),
    BLUETOOTH(0x03, "蓝牙"),
    BT_USB(0x04, "蓝牙+USB"),
    LAN(0x05, "LAN"),
    WIFI(0x06, "WIFI"),
    LAN_WIFI(0x07, "LAN+WIFI");

    companion object {
        fun fromValue(value: Byte): InterfaceType = entries.find { it.value == value } ?: USB
    }
}
