package com.mibelio.canfd.sdk.model

/**
 * 设备信息。
 */
data class DeviceInfo(
    val channelCount: Int,
    val hardwareVersion: String,
    val firmwareVersion: String,
    val deviceName: String,
    val serialNumber: String,
    val versionType: VersionType,
    val interfaceType: InterfaceType,
    val canFdSupported: Boolean,
)
