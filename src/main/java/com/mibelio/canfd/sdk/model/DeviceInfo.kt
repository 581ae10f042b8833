package com.mibelio.canfd.sdk.model

/**
 * 设备信息。
 */
data class DeviceInfo(
    val deviceType: Int,
    val softwareVersion: String,
    val hardwareVersion: String,
    val product: String,
    val model: String,
    val versionType: VersionType,
    val interfaceType: InterfaceType,
    val isLin: Boolean,
    /** 通道数：适配器的 CAN0 与 CAN1 */
    val channelCount: Int = 2,
)
